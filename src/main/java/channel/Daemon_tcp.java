package channel;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the hosts' connections on the channel's ServerSocket and hands each one to the
 * Channel. It ends when the socket is closed, and then tells the Channel.
 */
public class Daemon_tcp extends Thread
{
    private final Channel root;
    private final ServerSocket ss;
    private volatile boolean keepRunning;

    Daemon_tcp(Channel root, ServerSocket ss)
    {
        this.root = root;
        this.ss = ss;
        keepRunning = true;
    }

    public boolean isRunning()       { return keepRunning; }

    /**
     * Accept returns only when the ServerSocket is closed, which Channel.close_all does next.
     */
    public void stopRunning()        { keepRunning = false; }

    @Override
    public void run()
    {
        try
        {
            while (keepRunning)
            {
                Socket sock = ss.accept();
                root.start_connection_thread(sock);
            }
        }
        catch (Exception e)
        {
            if (keepRunning)
                root.Log("Error accepting connections: " + e + "\n");
        }
        keepRunning = false;
        root.tcp_thread_ended();
    }
}
