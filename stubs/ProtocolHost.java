/*
 * Stand-in for a protocol host (user A or B): a plain stop-and-wait sender and receiver, written
 * only so that a whole simulation can be run against the Channel. The real hosts are the course's
 * protocol programs, which are no part of this project.
 *
 * Run it twice, once for each user, with the built classes on its class path:
 *     java -cp target/classes stubs/ProtocolHost.java HOST PORT PACKETS
 * A host with 0 packets only receives.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import simulator.Event;
import simulator.Frame;
import simulator.Log;

public class ProtocolHost
{
    static final long TIMEOUT = 30;
    static PrintWriter out;
    static long time;
    static int packets;
    static int next;       // number of the packet being sent; its sequence number is next % 2

    public static void main(String args[]) throws Exception
    {
        packets = Integer.parseInt(args[2]);
        int expected = 0;  // sequence number of the next new frame from the other host
        Log log = msg -> System.out.print(msg);
        try (Socket s = new Socket(args[0], Integer.parseInt(args[1])))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "8859_1"), true);
            String line;
            while ((line = in.readLine()) != null)
            {
                Event ev = new Event(log, 0, 0);
                if (!ev.str_to_event(line, log))
                    continue;
                System.out.println("received: " + line + "\t(" + ev + ")");
                time = ev.time();
                switch (ev.kind())
                {
                    case 10: // REQ_CONFIG
                        send("11 stop-and-wait 1 1 1 " + TIMEOUT + " " + packets);
                        break;
                    case 2: // TIME
                        if (packets > 0)
                            send_frame(false);
                        break;
                    case 3: // FRAME
                        Frame f = ev.frame();
                        if (f.kind() == 1)
                        {
                            send("3 2 " + f.seq());
                            if (f.seq() == expected)
                            {
                                send("1 3");
                                expected = 1 - expected;
                            }
                        }
                        else if ((f.kind() == 2) && (next < packets) && (f.seq() == next % 2))
                        {
                            send("4 " + f.seq() + " -1");
                            next++;
                            if (next < packets)
                                send_frame(false);
                            else
                                send("9");
                        }
                        break;
                    case 5: // TIMER
                        if ((next < packets) && (ev.key() == next % 2))
                            send_frame(true);
                        break;
                    case 9: // STOP: the channel waits for no END
                        return;
                }
                send("6");
            }
        }
    }

    static void send(String msg)
    {
        out.println(time + " " + msg);
    }

    /**
     * The frame, its payload statistics (2 sent, 1 retransmitted) and its timer.
     */
    static void send_frame(boolean again)
    {
        int seq = next % 2;
        send("1 " + (again ? 1 : 2));
        send("3 1 " + seq + " packet" + next);
        send("4 " + seq + " " + TIMEOUT);
    }
}
