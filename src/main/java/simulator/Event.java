package simulator;

/**
 * One message of the text protocol between the channel and its hosts. A message is one line:
 * the simulator time, the kind and the fields of that kind, separated by spaces.
 *
 *  1 payload statistics  key (1 retransmitted, 2 sent, 3 received, 4 received invalid)
 *  2 TIME, 6 END, 9 STOP, 10 REQ_CONFIG   no fields
 *  3 FRAME               frame kind, sequence number, then the rest of the frame
 *  4 SET_TIMER           key, interval (a negative interval cancels the timer)
 *  5 TIMER, 7 DATA_END   key
 * 11 CONFIG              protocol, max_seq, swnd, rwnd, timeout, packets
 */
public class Event
{
    private static final String NAMES[] = { "EVENT0", "PAYLOAD", "TIME", "FRAME", "SET_TIMER",
        "TIMER", "END", "DATA_END", "EVENT8", "STOP", "REQ_CONFIG", "CONFIG" };
    private int kind;
    private long time;
    private int key;
    private long interval;
    private Frame frame;
    private String protocol;
    private int max_seq;
    private int swnd;
    private int rwnd;
    private long timeout;
    private int packets;

    /**
     * parent is the log of the owner; str_to_event writes to the log it is handed.
     */
    public Event(Log parent, int code, long time)
    {
        kind = code;
        this.time = time;
    }

    public int kind()                { return kind; }
    public int key()                 { return key; }
    public long interval()           { return interval; }
    public Frame frame()             { return frame; }
    public long time()               { return time; }
    public String protocol()         { return protocol; }
    public int max_seq()             { return max_seq; }
    public int swnd()                { return swnd; }
    public int rwnd()                { return rwnd; }
    public long timeout()            { return timeout; }
    public int packets()             { return packets; }

    public void set_kind(int kind)   { this.kind = kind; }
    public void set_key(int key)     { this.key = key; }
    public void set_time(long time)  { this.time = time; }

    /**
     * Order of events due at the same time: REQ_CONFIG, TIME, DATA_END, FRAME, then TIMER and
     * the rest, so a frame arriving when a timer expires is seen before the timer.
     */
    private int rank()
    {
        switch (kind)
        {
            case 10: return 0;
            case 2:  return 1;
            case 7:  return 2;
            case 3:  return 3;
            default: return 4;
        }
    }

    public boolean has_higher_priority(Event e)
    {
        return rank() < e.rank();
    }

    private String fields()
    {
        switch (kind)
        {
            case 1: case 5: case 7:
                return " " + key;
            case 4:
                return " " + key + " " + interval;
            case 3:
                return " " + frame;
            case 11:
                return " " + protocol + " " + max_seq + " " + swnd + " " + rwnd + " " + timeout
                       + " " + packets;
            default:
                return "";
        }
    }

    @Override
    public String toString()
    {
        return ((kind >= 0 && kind < NAMES.length) ? NAMES[kind] : "EVENT" + kind) + fields();
    }

    public String event_to_str()
    {
        return time + " " + kind + fields();
    }

    /**
     * Reads a line written by event_to_str. An unknown kind is read without fields, so the
     * caller can reject it; a line that cannot be read is logged and gives false.
     */
    public boolean str_to_event(String msg, Log log)
    {
        try
        {
            String part[] = msg.trim().split("\\s+", 3);
            String field[] = (part.length > 2) ? part[2].split("\\s+") : new String[0];
            time = Long.parseLong(part[0]);
            kind = Integer.parseInt(part[1]);
            switch (kind)
            {
                case 1: case 5: case 7:
                    key = Integer.parseInt(field[0]);
                    break;
                case 4:
                    key = Integer.parseInt(field[0]);
                    interval = Long.parseLong(field[1]);
                    break;
                case 3:
                    frame = new Frame(part[2]);
                    break;
                case 11:
                    protocol = field[0];
                    max_seq = Integer.parseInt(field[1]);
                    swnd = Integer.parseInt(field[2]);
                    rwnd = Integer.parseInt(field[3]);
                    timeout = Long.parseLong(field[4]);
                    packets = Integer.parseInt(field[5]);
                    break;
            }
            return true;
        }
        catch (RuntimeException e)
        {
            log.Log("Invalid message '" + msg + "': " + e + "\n");
            return false;
        }
    }
}
