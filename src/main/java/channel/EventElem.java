/*
 * Extends the simulator Event with a node index and an optional trigger time. toString prints node
 * 0 as A and any other value as B. Static factories fix the event code for each kind: time events
 * use 2, data-end events 7, stop events 9 and config requests 10.
 */
package channel;

import simulator.Event;
import simulator.Log;

public class EventElem extends Event
{
    private int node;
    /**
     * -1 means unset; toString then omits the time prefix.
     */
    private long trigger_time;
    
    EventElem(Log parent, int who, int code, long time)
    {
      super(parent, code, time);
      node = who;
      trigger_time = -1;
    }    
    
    @Override
    public String toString()
    {
        // Example: trigger_time 50 and node 1 print as "50 B:" followed by the base text; with an
        // unset trigger, node 0 prints as "A:" plus the base text.
        return (trigger_time!=-1 ? trigger_time + " " : "") + 
               (node==0 ? "A" : "B") + ":" + super.toString();
    }    
    
    public int node()                { return node; }
    public long trigger_time()       { return trigger_time; }
    
    public static EventElem new_Time_Event(Log parent, int who, long time)
    {
        return new EventElem(parent, who, 2, time);
    }    
    
    public static EventElem new_Stop_Event(Log parent, int who)
    {
        // Stop events are always created at time 0.
        return new EventElem(parent, who, 9, 0);
    }   

    public static EventElem new_Data_End_Event(Log parent, int who, int key)
    {
        // Created at time 0; the key is the only payload.
        EventElem el = new EventElem(parent, who, 7, 0);
        // Called after construction, so the key is stored on the already-built event.
        el.set_key(key);
        return el;
    }   
    
    public static EventElem new_ReqConfig_Event(Log parent, int who, long time)
    {
        return new EventElem(parent, who, 10, time);
    }   
    
    /**
     * Package-private setters let the channel stamp an event's trigger time or reassign its node
     * after creation.
     */
    void set_trigger(long time)     { trigger_time = time; }
    void set_node(int node)         { this.node=node;}
}
