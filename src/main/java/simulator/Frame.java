package simulator;

/**
 * Frame carried by a FRAME event: kind (1 DATA, 2 ACK, 3 NAK) and sequence number first, then
 * whatever the host wrote. The text is kept as it came, so a relayed frame arrives unchanged.
 */
public class Frame
{
    private final int kind;
    private final int seq;
    private final String text;

    public Frame(String text)
    {
        String[] field = text.trim().split("\\s+");
        kind = Integer.parseInt(field[0]);
        seq = Integer.parseInt(field[1]);
        this.text = text;
    }

    public int kind()                { return kind; }
    public int seq()                 { return seq; }

    @Override
    public String toString()         { return text; }
}
