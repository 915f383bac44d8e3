/*
 * Simulates a two-host channel on a simulated clock. Each host message reaches
 * handle_socket_event, which parses it into an EventElem, updates per-host counters and files any
 * resulting future events into a list kept in trigger-time order. A Scheduler_Thread pops events
 * in that order, moves the clock to each one and sends it to the host it targets. The loop pauses
 * whenever any host still owes an answer, and it is restarted after an accepted message leaves
 * events queued and none owed. A single-shot Swing timer is restarted on host activity and stops
 * the simulation when it expires while running and Channel.end_automatic is set.
 */
package channel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.Timer;

public class Scheduler {
    // Statistics
    int payloads_tx[] = new int[2];
    /**
     * Like every counter here, indexed by node number, 0 for host A and 1 for host B; zeroed by
     * reset_statistics and printed by print_statistics.
     */
    int payloads_rx[] = new int[2];
    int payloads_rxinvalid[] = new int[2];
    int data_sent[] = new int[2];
    int data_retransmitted[] = new int[2];
    int data_lost[] = new int[2];
    int data_recd[] = new int[2];
    int acks_sent[] = new int[2];
    int acks_lost[] = new int[2];
    int acks_recd[] = new int[2];
    int nacks_sent[] = new int[2];
    int nacks_lost[] = new int[2];
    int nacks_recd[] = new int[2];
    int timeouts[] = new int[2];
    int ack_timeouts[] = new int[2];
    /**
     * Makes print_statistics write only once per run; reset_statistics clears it for the next run.
     */
    boolean wrote_stat = false;
    
    // Root object;
    private final Channel root; 
    /**
     * Two slots filled in order by add_user; a slot becomes null when its host ends or on
     * close_all while terminal_count keeps its value, so every loop over the slots checks for
     * null.
     */
    private final Terminal_conn terminal[];
    private int terminal_count;
    private javax.swing.Timer timer;
    /**
     * True from start_simulation until stop_simulation; add_event, get_next_event, run_event and
     * handle_socket_event all do nothing while it is false.
     */
    private boolean running;
    /**
     * Simulated clock, set to the trigger time of each event as it runs; host messages are stamped
     * with its current value.
     */
    private long time; 
    Scheduler_Thread thread;
    /**
     * Pending events, sorted by trigger time with ties ordered by EventElem priority; the head is
     * always the next event to run.
     */
    private final ArrayList<EventElem> list; 
    private final Random random = new Random(); // Random nbr generator
    
    // Class for Thread to run simulation
    class Scheduler_Thread extends Thread {      
      /**
       * Volatile so that stopRunning, called from another thread, is seen by the loop on its next
       * check.
       */
      volatile boolean keepRunning;
      Scheduler root;

      /**
       * keepRunning starts false, so is_Running reports idle until the loop is started.
       */
      Scheduler_Thread(Scheduler root) { 
        this.root = root;
        this.keepRunning = false; 
      } 
      
      public boolean is_Running() {
          return keepRunning;
      }
      
      @Override
      public void run() {
        keepRunning = true;
        EventElem event;        
        try {
          // Runs events while not stopped, while the simulation runs, while no host owes an answer
          // and while events remain; any one of these failing ends the thread.
          while (keepRunning && root.is_running() && !root.pending_answers() && !root.list.isEmpty()) {
            event = root.get_next_event();
            // The clock jumps straight to the event's trigger time, so simulated time advances in
            // steps from one event to the next.
            root.time = event.trigger_time();
            event.set_time(root.time);
            // run_event returns false when the target host is gone, the send fails or the
            // simulation stopped, and that ends this loop.
            if (!root.run_event(event))
                break;
          };
        } catch (Exception e) {
          // Exceptions after stopRunning are expected during shutdown and are not printed.
          if (keepRunning)
              System.out.println("Error " + e);          
        } finally {
            // Cleared before the restart check, so handle_events_thread sees this thread as
            // inactive and is allowed to start a replacement.
            keepRunning = false;                
            // An END that came in while this loop was leaving saw it still active and started no
            // new one, so the loop is restarted here.
            if (!root.pending_answers() && !root.list.isEmpty())
                root.handle_events_thread();
            // Restarts the inactivity timer, so the simulation ends if no host message follows
            // within the delay.
            root.events_ended(this);
        } // finally
      } // run()
      
      public void stopRunning() {
        keepRunning = false;
      }
    } // event thread class
    
    /**
     * The thread is created here but not started; handle_events_thread replaces it with a fresh
     * one when the loop must run.
     */
    Scheduler(Channel root) {
        this.root = root;
        list = new ArrayList<>();
        time = 0;
        terminal_count = 0;
        terminal = new Terminal_conn[2];
        running = false;
        thread = new Scheduler_Thread(this);
    }
    
    private void dump_event_list() {
        root.Log("\n" + time + " Event list contents:\n");
        for (int i = 0; i < list.size(); i++) {
            root.Log(list.get(i).toString() + "\n");
        }
        root.Log("\n");
    }

    /**
     * Stops the timer, the loop and every connection, then empties the event list and zeroes the
     * clock and counters; this also clears wrote_stat, so stop_simulation prints statistics before
     * calling it.
     */
    void close_all() {
        running = false;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (thread != null) {
            thread.stopRunning();
            thread = null;
        }
        if (terminal_count > 0) {
            for (int i = 0; i < terminal_count; i++){
                if (terminal[i] != null) {
                    terminal[i].stopRunning();
                    terminal[i] = null;
                }
            }
            terminal_count = 0;
        }
        list.clear();
        
        time = 0;
        reset_statistics();
        root.scheduler_ended();
    }
    
    /**
     * A Thread object cannot be started twice, so a fresh one is created. It is created only when
     * no loop thread is active; the new one counts as active from its start, so two callers
     * cannot start two loops.
     */
    private synchronized void handle_events_thread() {
        if (this.running && ((this.thread == null) || !this.thread.is_Running())) {
          thread = new Scheduler_Thread(this);
          thread.keepRunning = true;
          thread.start();
        }
    }
    
    /**
     * Formats the event and sends it to the host at event.node(); true only when that host's slot
     * is filled and send_message succeeds.
     */
    private boolean run_event(EventElem event) {
        if (!running)
            return false;
        
        int node = event.node();
        time = event.trigger_time();
        event.set_time(time);
        String msg = event.event_to_str();
        // A node index past terminal_count or an ended host gives false, which stops the loop.
        if ((node < terminal_count) && (terminal[node] != null)) {      
          if (terminal[node].send_message(msg)) {
            if (Channel.debug)
                root.Log(time + " event to " + terminal[node].nodeName() 
                + ": " + msg + "\n");
            else {
                // DATA_END, FRAME and TIMER events go to the log window
                if ((event.kind() == 7) || 
                        (event.kind() == 3) || 
                        (event.kind() == 5)) {
                    root.Log(time + " event to " + terminal[node].nodeName()
                    + ": " + msg + "\n");
                } else
                    System.out.println(time + " event to " + terminal[node].nodeName() 
                        + ": " + msg);
            }
            terminal[node].set_time_last_event(time);
            // A TIMER with key -1 counts as an ack timeout; any other key counts as an ordinary
            // timeout.
            if (event.kind() == 5) {
                if (event.key() == -1)
                    ack_timeouts[node]++;
                else
                    timeouts[node]++;
            }
            return true;
          }
        } 
        return false;
    }
    
    /**
     * Called by each loop thread as it exits; does nothing once the simulation has stopped.
     */
    private void events_ended(Scheduler_Thread thread) {    
        if (this.is_running()) {
            if (Channel.debug)
                root.Log(time + " Events ended\n");
            else
                System.out.println(time + " Events ended");
            restart_timer();
        }
    }
    
    /**
     * Handles one message from a host connection; returns false when the message is refused, ends
     * the simulation or aborts it, and true otherwise.
     */
    public boolean handle_socket_event(Terminal_conn node, String msg) {
        if (!is_running())
            return false;
        
        EventElem event;        
        // Every message, valid or not, restarts the inactivity countdown.
        restart_timer();
         
        // The event starts out owned by the sending node and stamped with the current time;
        // str_to_event then fills in the rest from the text.
        event = new EventElem(root, node.node(), 0, time);
        if (!event.str_to_event(msg, root)) {
          root.Log(time + " Error parsing received message\n");
          stop_simulation();
          return false;
        } else {
          if (Channel.debug)
              root.Log(time + " received from host " + node.nodeName() + ": " + event.toString() + "\n");
          else
              System.out.println(time + " received from host " + node.nodeName() + ": " + event.toString());
            
          switch (event.kind()) {
            // Key 2 counts a payload sent, 3 a payload received, 4 an invalid payload and 1 a
            // retransmission; other keys change nothing.
            case 1: // payload statistics
              switch (event.key()) {
                case 2:
                  payloads_tx[node.node()]++;
                  break;
                case 3:
                  payloads_rx[node.node()]++;
                  break;
                case 4:
                  payloads_rxinvalid[node.node()]++;
                  break;
                case 1:
                  data_retransmitted[node.node()]++;
                  break;
              } // switch
              break;
            // Event kinds the channel creates itself (TIME, TIMER, DATA_END, REQ_CONFIG) are
            // refused with false, without stopping the simulation.
            case 2:
                root.Log(time + " Host cannot send TIME events\n");
                return false;            
            // A non-negative interval sets a timer and a negative one cancels it; a set first
            // cancels any timer with the same key and node, so each node keeps at most one per
            // key. Example: at time 100 an interval of 30 queues a TIMER for 130.
            case 4:
                if (event.interval() >= 0) {
                    // Set timer event
                    cancel_timer(event);                    
                    event.set_kind(5);
                    add_event(event, time + event.interval());
                    if (Channel.debug)
                        root.Log(time + " Timer (" + event.key() 
                             + ") of " + node.nodeName() 
                             + " set to " + event.trigger_time() + "\n");
                    else
                        System.out.println(time + " Timer (" + event.key() 
                             + ") of " + node.nodeName() 
                             + " set to " + event.trigger_time());
                } else {
                    // Cancel timer event
                    if (cancel_timer(event)) {
                        if (Channel.debug)
                            root.Log(time + " Canceled timer " + event.key() + 
                                    " of " + node.nodeName() + "\n");
                        else
                            System.out.println(time + " Canceled timer " + event.key()
                                    + " of " + node.nodeName());
                        if (Channel.debug)
                            dump_event_list();
                    }
                }
                break;
            case 5:
                root.Log(time + " Host cannot send TIMER events\n");
                return false;
            // A lost frame is counted as both sent and lost for the sender and is never delivered.
            case 3:
                if (is_packet_error()) {
                    // Frame is discarded                    
                    root.Log(time + " Frame lost due to error: " 
                        + event.toString() + "\n");
                    switch (event.frame().kind()) {
                        case 1:
                            data_sent[node.node()]++;
                            data_lost[node.node()]++;
                            break;
                        case 2:
                            acks_sent[node.node()]++;
                            acks_lost[node.node()]++;
                            break;
                        case 3:
                            nacks_sent[node.node()]++;
                            nacks_lost[node.node()]++;
                            break;
                        default:
                            root.Log("Invalid FRAME type - aborting simulation\n");
                            stop_simulation();
                            return false;
                    }
                } else {
                    // Transmite frame after configured delay
                    event.set_node(node.node() == 0 ? 1 : 0);
                    if (event.frame().kind() == 1)
                        add_event(event, time + root.get_data_delay() + root.get_delay());
                    else
                        add_event(event, time + root.get_delay());
                    if (Channel.debug)
                        root.Log(time + " Scheduled transmission of " + 
                                event.toString() + " to " + 
                                (event.node() == 0 ? "A" : "B") +
                                " at " + event.trigger_time() + "\n");
                    else
                        System.out.println(time + " Scheduled transmission of " + 
                                event.toString() + " to " + 
                                (event.node() == 0 ? "A" : "B") +
                                " at " + event.trigger_time());
                    // The successful counters count frames scheduled for delivery, under the
                    // sender's index.
                    switch (event.frame().kind()) {
                        case 1:
                            data_sent[node.node()]++;
                            data_recd[node.node()]++;
                            break;
                        case 2:
                            acks_sent[node.node()]++;
                            acks_recd[node.node()]++;
                            break;
                        case 3:
                            nacks_sent[node.node()]++;
                            nacks_recd[node.node()]++;
                            break;
                        default:
                            root.Log("Invalid FRAME type - aborting simulation\n");
                            stop_simulation();
                            return false;
                    }
                } // else (frame not dropped)
                // Every data frame, lost or not, brings the sender a DATA_END after the data delay
                // alone, at 110 in the example above.
                if (event.frame().kind() == 1) {
                    EventElem endEvent = EventElem.new_Data_End_Event(root, node.node(), event.frame().seq());
                    add_event(endEvent, time + root.get_data_delay());

                    if (Channel.debug)
                        root.Log(time + " Scheduled transmission of DATA_END to " + 
                        node.nodeName() +
                        " at " + endEvent.trigger_time() + "\n");
                    else
                        System.out.println(time + " Scheduled transmission of DATA_END to " + 
                        node.nodeName() +
                        " at " + endEvent.trigger_time() + "\n");
                }
                break;
            case 7:
                root.Log(time + " Host cannot send DATA_END events\n");
                return false;
            // END lowers the node's count of owed answers; decr_pending returning false means none
            // was owed, which aborts the run.
            case 6:
                if (!node.decr_pending()) {
                    root.Log(time + " Host " + node.nodeName() + " sent too many END messages\n");
                    stop_simulation();
                    return false;
                }
                break;
            case 9:
                root.Log(time + " Host " + node.nodeName() + " ended simulation\n");
                stop_simulation();
                return false;
            case 10:
                root.Log(time + " Host cannot send REQ_CONFIG events\n");
                return false;
            // The configuration is kept on the connection and later printed by print_statistics.
            case 11:
                node.store_configuration(event.protocol(), event.max_seq(), 
                        event.swnd(), event.rwnd(), event.timeout(), 
                        event.packets());
                break;
            default:
                root.Log(time + " Invalid kind of message '" + event.kind() + "' - aborting\n");
                stop_simulation();
                return false;
            }
          
        }
        
        // Don't continue to event loop yet - need reply from Host(s)
        if (!list.isEmpty() && !pending_answers() && !thread.is_Running())
            handle_events_thread();
        
        // Reached after any accepted message; the loop was restarted just above only when events
        // remain, no host owes an answer and no loop is active.
        return true;
    }
    
    /**
     * True only when the node's slot still holds this very connection; false for null,
     * out-of-range or ended hosts.
     */
    boolean user_is_active(Terminal_conn node) {
        if (node == null || node.node() < 0 || terminal == null || terminal_count <= node.node())
            return false;
        return (terminal[node.node()] == node);
    }
    
    /**
     * Clearing the slot makes run_event fail for this node, ending the loop at its next event for
     * it, and stop_simulation then skips it.
     */
    public void mark_user_has_ended(Terminal_conn node) {
        if (user_is_active(node))
            terminal[node.node()] = null;
    }
    
    /**
     * PER is a percentage: nextInt(1000) yields 0 to 999, so PER 5 loses frames when the draw is
     * below 50, about 5 in 100; PER 0 loses none and 100 or more loses all.
     */
    public boolean is_packet_error() {
        int PER = root.get_PER();
        return (random.nextInt(1000) < PER*10);        
    }
    
    /**
     * Accepted only before the simulation starts and for at most two hosts; returns the new node
     * index, 0 or 1, or -1 when refused.
     */
    public int add_user(Socket connection) {
        if (running || (terminal_count >= 2))
          return -1;
        else {
          terminal[terminal_count] = new Terminal_conn(root, connection, terminal_count);
          terminal[terminal_count].start();
          terminal_count++;
          return (terminal_count - 1);
        } 
    }
    
    public boolean is_running() { return running; }
    public int count() { return terminal_count; }
    public long time() { return time; }
    /**
     * Any node other than 0 is named B.
     */
    public String nodeName(int node) {
        if (node == 0)
          return "A";
        else
          return "B";
    }
    
    /**
     * running is set before the events are added, because add_event ignores events while stopped.
     * Both nodes get a REQ_CONFIG and a TIME event at time 0, ordered among themselves by
     * priority.
     */
    void start_simulation() {
        EventElem event;
        list.clear();
        time = 0;
        reset_statistics();
        running = true;
        // Create ReqConfig and Time events for both nodes
        event = EventElem.new_ReqConfig_Event(root, 0, 0);
        add_event(event, time);
        event = EventElem.new_Time_Event(root, 0, 0);
        add_event(event, time);
        
        event = EventElem.new_ReqConfig_Event(root, 1, 0);
        add_event(event, time);
        event = EventElem.new_Time_Event(root, 1, 0);
        add_event(event, time);
        
        // The timer is only created here; restart_timer starts it on the first host message or
        // when a loop ends.
        define_timer_function(Channel.WAIT_MESSAGES_TIMEOUT); // time in miliseconds
        handle_events_thread();
    }

    /**
     * Holds the channel's lock, so a host that closes its connection on STOP is seen as lost
     * only after the statistics are printed and the channel is closed.
     */
    public void stop_simulation() {
      synchronized (root) {
        EventElem event;
        // STOP events bypass the list and are sent at once at the current time.
        if (terminal_count > 0) {
            for (int i = 0; i < terminal_count; i++) {
                if (terminal[i] != null) {
                    event = EventElem.new_Stop_Event(root, i);
                    event.set_trigger(time);
                    run_event(event);
                }
            }
        }
        // Cleared only now: run_event sends nothing once running is false.
        running = false;
        print_statistics();
        close_all();
      }
    }
    
    /**
     * False while stopped; otherwise true if any connected host reports answers still owed.
     */
    public boolean pending_answers() {
        if (!running && (terminal != null))
            return false;
        for (int i = 0; i < 2; i++) {
            if (terminal[i] != null)
                if (terminal[i].pending_ans() > 0)
                    return true;
        }
        return false;
    }
    
    /**
     * Builds a single-shot timer of delay milliseconds; its action runs on the Swing event thread
     * and acts only when Channel.end_automatic is set.
     */
    private void define_timer_function(int delay) {
        final ActionListener action = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
              if (!Channel.end_automatic)
                  return;
              if (running) {
                  root.Log(time + " Timeout: channel will be closed\n");
                  stop_simulation();
              } else
                  root.Log(time + " Timer fired while inactive\n");
            }
        };
        this.timer = new javax.swing.Timer(delay, action);
        this.timer.setRepeats(false);
    }
    
    /**
     * Ignored while stopped or before a timer exists; restart resets a running countdown to the
     * full delay.
     */
    public void restart_timer() {
      if (!this.running || (this.timer == null))
        return;
      else if (this.timer.isRunning())
        this.timer.restart();
      else
        this.timer.start();
    }
    
    
    /**
     * Insertion keeps the list sorted: the event goes before the first entry with a later trigger,
     * or an equal trigger and lower priority. Example: with triggers 10, 20, 20 a new event at 20
     * without higher priority goes after both 20s, so equal events run in arrival order.
     */
    public synchronized void add_event(EventElem event, long trigger) {
        if (!running)
            return;
        event.set_trigger(trigger);
        for (int i = 0; i < list.size(); i++) {
            EventElem list_elem = list.get(i);
            // Simulate priorities
            if ((list_elem.trigger_time() > trigger) || 
                    ((list_elem.trigger_time() == trigger) && 
                        event.has_higher_priority(list_elem))) {
                // List is ordered - place event in this position
                list.add(i, event);
                if (Channel.debug)
                    dump_event_list();
                return;
            }
        }
        // List is empty or event has the latest time
        list.add(event);
        if (Channel.debug)
            dump_event_list();
    }
    
    /**
     * Returns null when stopped or empty; otherwise removes and returns the head.
     */
    public synchronized EventElem get_next_event() {
        if (!running || list.isEmpty())
          return null;
        EventElem event = list.get(0);
        list.remove(0);
        time = event.time();
        return event;
    }
    
    /**
     * Only a timer request (kind 4) can cancel; it removes the first queued TIMER with the same
     * key and node and reports whether one was found.
     */
    private boolean cancel_timer(EventElem event) {    
        if ((list == null) || (event.kind() != 4))
            return false;
        for (int i = 0; i < list.size(); i++) {
            EventElem ev = list.get(i);
            if ((ev.kind() == 5) && 
                    (ev.key() == event.key()) && 
                    (ev.node() == event.node())) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Configuration details and last event time appear only for hosts whose slot is still filled.
     */
    public synchronized void print_statistics() {
        if (wrote_stat)
            return;
        wrote_stat = true;
        
        root.Log("\nConfiguration:\n");
        root.Log("\tPER:                   \t" + root.get_PER() + "\n");
        root.Log("\tPacket prop. delay:    \t" + root.get_delay() + "\n");
        root.Log("\tData trans. delay:     \t" + root.get_data_delay() + "\n");
        for (int i = 0; i < 2; i++) {
            root.Log("\nProcess " + ((i == 0) ? "A" : "B") + "\n");
            if (terminal[i] != null) {
                root.Log("\tProtocol:              \t" + terminal[i].protocol() + "\n");
                root.Log("\tMax. Seq. Number:      \t" + terminal[i].max_seq() + "\n");
                root.Log("\tSending window:        \t" + terminal[i].swnd() + "\n");                
                root.Log("\tReceiving window:      \t" + terminal[i].rwnd() + "\n");
                root.Log("\tTimeout:               \t" + terminal[i].timeout() + "\n");
                root.Log("\tNumber of packets:     \t" + terminal[i].packets() + "\n\n");                
            }
            if (terminal[i] != null)
                root.Log("\tLast event:            \t" + terminal[i].time_last_event() + "\n");
            root.Log("\tPayloads transmitted:  \t" + payloads_tx[i] + "\n");
            root.Log("\tPayloads received:     \t" + payloads_rx[i] + "\n");
            root.Log("\tPayloads rec. invalid: \t" + payloads_rxinvalid[i] + "\n");
            root.Log("\tFrames retransmitted:  \t" + data_retransmitted[i] + "\n");
            root.Log("\tTotal data frames sent:\t" + data_sent[i] + "\n");
            root.Log("\tData frames lost:      \t" + data_lost[i] + "\n");
            root.Log("\tData frames successful:\t" + data_recd[i] + "\n");
            root.Log("\tTotal ack frames sent: \t" + acks_sent[i] + "\n");
            root.Log("\tAck frames lost:       \t" + acks_lost[i] + "\n");
            root.Log("\tAck frames successful: \t" + acks_recd[i] + "\n");
            root.Log("\tTimeouts:              \t" + timeouts[i] + "\n");
            root.Log("\tAck timeouts:          \t" + ack_timeouts[i] + "\n");
        }
    }
    
    /**
     * Called by start_simulation and close_all, so each run starts from zero and may print its
     * statistics once.
     */
    public final void reset_statistics(){
        data_sent[0] = data_sent[1] = 0;
        data_retransmitted[0] = data_retransmitted[1] = 0;
        data_lost[0] = data_lost[1] = 0;
        data_recd[0] = data_recd[1] = 0;
        acks_sent[0] = acks_sent[1] = 0;
        acks_lost[0] = acks_lost[1] = 0;
        acks_recd[0] = acks_recd[1] = 0;
        nacks_sent[0] = nacks_sent[1] = 0;
        nacks_lost[0] = nacks_lost[1] = 0;
        nacks_recd[0] = nacks_recd[1] = 0;
        payloads_rx[0] = payloads_rx[1] = 0;
        payloads_tx[0] = payloads_tx[1] = 0;
        payloads_rxinvalid[0] = payloads_rxinvalid[1] = 0;
        timeouts[0] = timeouts[1] = 0;
        ack_timeouts[0] = ack_timeouts[1] = 0;
        wrote_stat = false;
    }
}
