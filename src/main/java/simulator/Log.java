package simulator;

/**
 * Sink for the messages of the simulator classes; Channel implements it.
 */
public interface Log
{
    void Log(String msg);
}
