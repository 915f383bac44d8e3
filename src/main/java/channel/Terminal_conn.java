/*
 * Runs one host's connection on its own thread. run reads ISO-8859-1 lines from the socket and
 * passes each to root.receive_message with this connection. It calls root.connection_thread_ended
 * when the stream ends, a read fails or stopRunning closes the socket. send_message counts one
 * pending answer per line written and decr_pending removes one. The counter is locked on this
 * object because the writing thread and the reading thread both change it. The configuration
 * fields and the last event time are stored by package methods and read back through the getters.
 */
package channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Connection to one host: reads its lines and hands each to the Channel, and sends it events.
 * Each event sent waits for one END from the host.
 */
public class Terminal_conn extends Thread
{
    private final Channel root;
    private final Socket socket;
    private final int node;
    private BufferedReader in;
    private PrintWriter out;
    private volatile boolean keepRunning;
    /**
     * Events sent whose END has not been counted yet; it is changed only under this object's lock,
     * and decr_pending never takes it below zero.
     */
    private int pending;
    private long time_last_event;
    // Configuration sent by the host
    private String protocol = "";
    private int max_seq;
    private int swnd;
    private int rwnd;
    private long timeout;
    private int packets;

    Terminal_conn(Channel root, Socket socket, int node)
    {
        this.root = root;
        this.socket = socket;
        this.node = node;
        keepRunning = true;
        try
        {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
            // Autoflush makes each println go out at once, so checkError in send_message reflects
            // this line's write.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"), true);
        }
        catch (IOException e)
        {
            // run then ends at once and reports the connection lost
            root.Log("Error opening connection: " + e + "\n");
        }
    }

    @Override
    public void run()
    {
        try
        {
            String msg;
            // The flag is checked only between lines; a read already blocked returns when
            // stopRunning closes the socket, with an exception or null.
            while (keepRunning && ((msg = in.readLine()) != null))
                root.receive_message(this, msg);
        }
        catch (Exception e)
        {
            // After stopRunning the exception from the closed socket is expected, so it is logged
            // only while the connection was meant to stay open.
            if (keepRunning && Channel.debug)
                root.Log("Connection to " + nodeName() + " ended: " + e + "\n");
        }
        keepRunning = false;
        // Reached on every way out of the loop, so the root hears once for each connection that
        // ends.
        root.connection_thread_ended(this);
    }

    /**
     * The END is counted before the line goes, so a quick answer always finds it pending.
     */
    public boolean send_message(String msg)
    {
        synchronized (this)
        {
            // Only the increment is locked, not the write, so the reading thread can take the
            // answer off while println is still running.
            pending++;
        }
        out.println(msg);
        if (!out.checkError())
            return true;
        // A failed write undoes its count, so pending counts only lines that went out.
        decr_pending();
        return false;
    }

    public synchronized int pending_ans()     { return pending; }

    /**
     * False when no answer is pending.
     */
    public synchronized boolean decr_pending()
    {
        // An END with nothing pending gives false and leaves the count at zero, so the caller can
        // tell an extra answer apart.
        if (pending <= 0)
            return false;
        pending--;
        return true;
    }

    public void stopRunning()
    {
        keepRunning = false;
        // Closing the socket is what unblocks readLine in run; a close error is ignored because
        // the connection is ending anyway.
        try { socket.close(); } catch (IOException e) { }
    }

    void store_configuration(String protocol, int max_seq, int swnd, int rwnd, long timeout,
            int packets)
    {
        this.protocol = protocol;
        this.max_seq = max_seq;
        this.swnd = swnd;
        this.rwnd = rwnd;
        this.timeout = timeout;
        this.packets = packets;
    }

    public int node()                          { return node; }
    /**
     * Node 0 is A; any other number is shown as B.
     */
    public String nodeName()                   { return (node == 0) ? "A" : "B"; }
    public long time_last_event()              { return time_last_event; }
    void set_time_last_event(long time)        { time_last_event = time; }
    public String protocol()                   { return protocol; }
    public int max_seq()                       { return max_seq; }
    public int swnd()                          { return swnd; }
    public int rwnd()                          { return rwnd; }
    public long timeout()                      { return timeout; }
    public int packets()                       { return packets; }
}
