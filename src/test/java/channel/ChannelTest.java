/*
 * Tests the Channel window from the outside. open starts it with Channel.main and finds the
 * displayed Channel frame. Each test presses buttons and fills text fields on the Swing event
 * thread, while Host objects connect over TCP and play A and B line by line. until and wait_for
 * poll the log area for up to about five seconds, and Host reads time out after five, so a missing
 * message fails instead of hanging. close releases sockets, the Active button, the window and the
 * static debug and end_automatic flags, so each test starts from the defaults start_shows_defaults
 * checks.
 */
package channel;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that Channel.main opens, and plays hosts A and B with sockets.
 */
public class ChannelTest
{
    // Text fields of the window, in the order they are laid out
    static final int IP = 0, PORT = 1, DELAY = 2, USER_A = 3, USER_B = 4, DATA_DELAY = 5, PER = 6,
                     FILE = 7;

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Channel channel;
    /**
     * Every Host adds itself here, so close can shut its socket even when a test fails midway.
     */
    private final List<Host> hosts = new ArrayList<>();

    /** A protocol host played by the test. */
    class Host
    {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Host(int port) throws Exception
        {
            socket = new Socket("localhost", port);
            // Makes readLine throw after 5000 ms of silence instead of blocking the test forever.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            hosts.add(this);
        }

        /**
         * A closed connection gives null, which matches no expected line, so the assertion fails.
         */
        void expect(String line) throws Exception  { assertEquals(line, in.readLine()); }

        void send(String... lines)
        {
            for (String line : lines)
                out.println(line);
        }
    }

    @Before
    public void open() throws Exception
    {
        Channel.main(new String[0]);
        // The window may appear after main returns, so frames are checked up to 100 times at 50
        // ms; isDisplayable skips frames disposed by earlier tests.
        for (int i = 0; (channel == null) && (i < 100); i++)
        {
            for (Frame frame : Frame.getFrames())
                if ((frame instanceof Channel) && frame.isDisplayable())
                    channel = (Channel) frame;
            Thread.sleep(50);
        }
        assertNotNull(channel);
    }

    @After
    public void close() throws Exception
    {
        for (Host host : hosts)
            host.socket.close();
        // click toggles, so Active is pressed again only when it is still on.
        if (button("Active").isSelected())
            click("Active");
        // invokeAndWait makes sure the window is gone before the next open searches the frame
        // list.
        SwingUtilities.invokeAndWait(channel::dispose);
        Channel.debug = false;
        Channel.end_automatic = true;
    }

    /**
     * Depth-first walk in getComponents order; that order gives the indices IP to FILE used by
     * field.
     */
    private <T> List<T> all(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                all((Container) child, type, found);
        }
        return found;
    }

    private AbstractButton button(String text)
    {
        for (AbstractButton b : all(channel, AbstractButton.class, new ArrayList<>()))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private JTextField field(int index)
    {
        return all(channel, JTextField.class, new ArrayList<>()).get(index);
    }

    private void type(int index, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> field(index).setText(text));
    }

    private void click(String text) throws Exception
    {
        SwingUtilities.invokeAndWait(button(text)::doClick);
    }

    private String log()
    {
        // The first text area is the log that wait_for and the tests read.
        return all(channel, JTextArea.class, new ArrayList<>()).get(0).getText();
    }

    private void until(BooleanSupplier done) throws Exception
    {
        // Gives up silently after 100 tries of 50 ms; callers assert afterwards.
        for (int i = 0; !done.getAsBoolean() && (i < 100); i++)
            Thread.sleep(50);
    }

    private void wait_for(String text) throws Exception
    {
        until(() -> log().contains(text));
        assertTrue("log lacks '" + text + "':\n" + log(), log().contains(text));
    }

    /** Presses Active and returns the port bound. */
    private int activate() throws Exception
    {
        click("Active");
        wait_for("Channel active");
        // The port field shows the port actually bound, which can differ from the one typed.
        return Integer.parseInt(field(PORT).getText());
    }

    /** Activates the channel and connects A and B, which starts the simulation. */
    private Host[] start_hosts() throws Exception
    {
        int port = activate();
        Host a = new Host(port);
        // Waiting until A is registered makes sure the first socket becomes A and the second B.
        wait_for("will be user A");
        return new Host[] { a, new Host(port) };
    }

    private void answer_configuration(Host a, Host b) throws Exception
    {
        // Each host is first asked for its configuration at time 0 and answers CONFIG then END:
        // protocol sw, max_seq 1, swnd 1, rwnd 1, timeout 30, and 1 packet for A but 0 for B.
        a.expect("0 10");
        a.send("0 11 sw 1 1 1 30 1", "0 6");
        b.expect("0 10");
        b.send("0 11 sw 1 1 1 30 0", "0 6");
    }

    @Test
    public void start_shows_defaults() throws Exception
    {
        assertEquals("Channel 2013/2014", channel.getTitle().trim());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), field(IP).getText());
        assertEquals("20000", field(PORT).getText());
        assertEquals("10", field(DELAY).getText());
        assertEquals("1", field(DATA_DELAY).getText());
        assertEquals("0", field(PER).getText());
        assertTrue(button("End Simulation").isSelected());
        assertFalse(button("Debug").isSelected());
        assertEquals("", log());
    }

    @Test
    public void active_binds_next_free_port_and_release_stops() throws Exception
    {
        int port;
        // Port 0 picks a free port, and the try block keeps it taken while Active looks for
        // another.
        try (ServerSocket taken = new ServerSocket(0))
        {
            type(PORT, "" + taken.getLocalPort());
            port = activate();
            // The bound port must be above the taken one and at most nine ports past it.
            assertTrue(port > taken.getLocalPort() && port <= taken.getLocalPort() + 9);
        }
        click("Active");
        wait_for("Channel stopped");
        // The socket is released once the accepting thread has left accept
        try
        {
            // Tries to connect every 50 ms up to 40 times; a ConnectException means nothing
            // listens any more, which is the passing case.
            for (int i = 0; i < 40; i++, Thread.sleep(50))
                new Socket("localhost", port).close();
            fail("port " + port + " still accepts");
        }
        catch (ConnectException e) { }

        // A port that is not a number is refused and leaves Active unpressed.
        type(PORT, "abc");
        click("Active");
        wait_for("Invalid local port number");
        assertFalse(button("Active").isSelected());
    }

    @Test
    public void first_connection_is_A_second_B_and_third_is_closed() throws Exception
    {
        Host[] h = start_hosts();
        h[0].expect("0 10");
        assertEquals("127.0.0.1:" + h[0].socket.getLocalPort(), field(USER_A).getText());
        assertEquals("127.0.0.1:" + h[1].socket.getLocalPort(), field(USER_B).getText());
        assertFalse(log().contains("event to A"));

        Host c = new Host(Integer.parseInt(field(PORT).getText()));
        // The third connection gets end of stream at once.
        assertNull(c.in.readLine());
        wait_for("Simulation is already running - ignored");
    }

    @Test
    public void simulation_relays_frames_runs_timers_and_prints_statistics() throws Exception
    {
        // The invalid delay falls back to 10, as the log checks later; the data delay is 2.
        type(DELAY, "abc");
        type(DATA_DELAY, "2");
        Host[] h = start_hosts();
        Host a = h[0], b = h[1];
        answer_configuration(a, b);
        a.expect("0 2");
        // A at time 0: payload statistic 2, a DATA frame seq 0 whose double space must survive the
        // relay, timer 0 for 30, timer 1 for 5, END.
        a.send("0 1 2", "0 3 1 0 hello  world", "0 4 0 30", "0 4 1 5", "0 6");
        b.expect("0 2");
        b.send("0 4 7 40", "0 6");
        // DATA_END for key 0 comes at 2, the data delay after the frame was sent at 0.
        a.expect("2 7 0");
        a.send("2 6");
        // Timer 1 set at 0 for 5 fires at 5, before the frame reaches B.
        a.expect("5 5 1");
        a.send("5 6");
        // The frame reaches B at 12, ten time units after its DATA_END at 2.
        b.expect("12 3 1 0 hello  world");
        // B counts a received payload (key 3) and answers with an ACK seq 0, which reaches A at
        // 22.
        b.send("12 1 3", "12 3 2 0", "12 6");
        a.expect("22 3 2 0");
        // A's timer 0, due at 30, is cancelled: B's timer at 40 comes next
        a.send("22 4 0 -1", "22 6");
        // B's timer 7, set at 0 for 40, is the only one left and fires at 40.
        b.expect("40 5 7");
        // B stops at 40, and both hosts are then sent STOP.
        b.send("40 9");
        // Each host leaves on STOP, while the statistics are being printed
        a.expect("40 9");
        a.socket.close();
        b.expect("40 9");
        b.socket.close();
        wait_for("Channel stopped");
        String log = log();
        // Expected totals: one payload each way, one data and one ack frame, one timeout, last
        // event at 40.
        assertTrue(log.contains("Invalid delay - used 10."));
        assertTrue(log.contains("Host B ended simulation"));
        assertTrue(log.contains("Protocol:              \tsw"));
        assertTrue(log.contains("Number of packets:     \t1"));
        assertTrue(log.contains("Payloads transmitted:  \t1"));
        assertTrue(log.contains("Payloads received:     \t1"));
        assertTrue(log.contains("Data frames successful:\t1"));
        assertTrue(log.contains("Ack frames successful: \t1"));
        assertTrue(log.contains("Timeouts:              \t1"));
        assertTrue(log.contains("Last event:            \t40"));
    }

    @Test
    public void per_100_loses_every_frame() throws Exception
    {
        // With a PER of 100 every frame is lost, so B never sees A's frame.
        type(PER, "100");
        Host[] h = start_hosts();
        Host a = h[0], b = h[1];
        answer_configuration(a, b);
        a.expect("0 2");
        a.send("0 3 1 0 x", "0 6");
        b.expect("0 2");
        b.send("0 6");
        // A still gets its DATA_END at 1, the default data delay.
        a.expect("1 7 0");
        a.send("1 9");
        b.expect("1 9");
        wait_for("Frame lost due to error");
        wait_for("Data frames lost:      \t1");
    }

    @Test
    public void host_errors_end_simulation() throws Exception
    {
        // Each case pairs what A sends after REQ_CONFIG with the log text it must cause; the
        // two-line case answers one event with two ENDs, and null closes A's socket.
        String cases[][] = {
            { "zzz", "Error parsing received message" },
            { "0 2", "Host cannot send TIME events" },
            { "0 5 1", "Host cannot send TIMER events" },
            { "0 6\n0 6", "Host A sent too many END messages" },
            { "0 3 4 0", "Invalid FRAME type - aborting simulation" },
            { null, "Connection to process A was lost - ending simulation" } };
        for (String c[] : cases)
        {
            // The log is emptied so wait_for only matches text from this round.
            click("Clear");
            Host[] h = start_hosts();
            h[0].expect("0 10");
            if (c[0] == null)
                h[0].socket.close();
            else
                h[0].send(c[0]);
            wait_for(c[1]);
            wait_for("Channel stopped");
            // Each error must leave Active released so the next round can press it again.
            assertFalse(button("Active").isSelected());
        }
    }

    @Test
    public void inactivity_ends_simulation_only_when_checked() throws Exception
    {
        // End Simulation starts checked; with it off, 1.5 s of silence logs no timeout.
        click("End Simulation");
        Host[] h = start_hosts();
        h[0].expect("0 10");
        Thread.sleep(1500);
        assertFalse(log().contains("Timeout"));

        // Checked again; after A answers, B is asked and never answers, so inactivity ends the run
        // and B gets STOP at time 0.
        click("End Simulation");
        h[0].send("0 11 sw 1 1 1 30 1", "0 6");
        h[1].expect("0 10");
        wait_for("Timeout: channel will be closed");
        h[1].expect("0 9");
        wait_for("Channel stopped");
    }

    @Test
    public void debug_writes_events_and_list_to_window() throws Exception
    {
        click("Debug");
        Host[] h = start_hosts();
        h[0].expect("0 10");
        h[0].send("0 6");
        wait_for("Event list contents");
        wait_for("event to A: 0 10");
        // With Debug on, the END A sent is shown as A:END.
        wait_for("received from host A: A:END");
    }

    private JFileChooser chooser() throws Exception
    {
        // Polls up to about five seconds and returns the first chooser in any showing window.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    for (JFileChooser c : all(w, JFileChooser.class, new ArrayList<>()))
                        return c;
        throw new AssertionError("no file dialog");
    }

    @Test
    public void write_to_file_logs_until_released() throws Exception
    {
        File file = tmp.newFile("channel.log");
        // The click is queued with invokeLater so this thread stays free to find and answer the
        // file dialog it opens.
        SwingUtilities.invokeLater(button("Write to File")::doClick);
        JFileChooser c = chooser();
        SwingUtilities.invokeAndWait(() -> { c.setSelectedFile(file); c.approveSelection(); });
        // The file field is filled after the dialog is approved, so it is polled before checking.
        until(() -> !field(FILE).getText().isEmpty());
        assertTrue(button("Write to File").isSelected());
        assertEquals(file.getAbsolutePath(), field(FILE).getText());
        assertTrue(log().contains("Writing to: " + file));
        activate();
        click("Write to File");
        wait_for("Stopped writing");
        assertEquals("", field(FILE).getText());
        // The file holds only what was logged while writing; the Writing to and Stopped writing
        // lines are absent.
        assertEquals("Channel active\n\n", Files.readString(file.toPath()));

        SwingUtilities.invokeLater(button("Write to File")::doClick);
        JFileChooser cancelled = chooser();
        // Cancelling the dialog must leave the button unpressed.
        SwingUtilities.invokeAndWait(cancelled::cancelSelection);
        until(() -> !button("Write to File").isSelected());
        assertFalse(button("Write to File").isSelected());
    }

    @Test
    public void clear_empties_log() throws Exception
    {
        activate();
        click("Clear");
        // click waits on the event thread, so the log is already empty when read.
        assertEquals("", log());
    }
}
