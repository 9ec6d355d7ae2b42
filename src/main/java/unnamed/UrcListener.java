/*
 * Records in a flag whether any AT event text contains the string given at construction, while
 * signal-line changes are only logged. ATEvent and getUrcSeen are both synchronized on the
 * listener, so a caller polling the flag sees the value ATEvent set.
 */
package unnamed;

import com.galsatia.io.ATCommandListener;

final class UrcListener implements ATCommandListener
{

    private String urc;
    private boolean urcSeen = false;


    public UrcListener(String event)
    {
        urc = event;
    }


    public final void RINGChanged(boolean signalState)
    {
        InternalLog.log("ATCommandListener.RINGChanged() " +
                        "SignalState=" + signalState, getClass());
    }


    public final void DSRChanged(boolean signalState)
    {
        InternalLog.log("ATCommandListener.DSRChanged() " +
                        "SignalState=" + signalState, getClass());
    }


    public final void DCDChanged(boolean signalState)
    {
        InternalLog.log("ATCommandListener.DCDChanged() " +
                        "SignalState=" + signalState, getClass());
    }


    public final void CONNChanged(boolean signalState)
    {
        InternalLog.log("ATCommandListener.CONNChanged() " +
                        "SignalState=" + signalState, getClass());
    }


    public synchronized final boolean getUrcSeen()
    {
        return urcSeen;
    }


    public synchronized final void ATEvent(String event)
    {
        Log.log("ATCommandListener.ATEvent() Event = " + event, getClass());
        Log.log("URC to wait for: " + urc, getClass());
        // A substring match, so the event "+CREG: 1" matches the URC "+CREG"; once set the flag is
        // never cleared, so one listener serves one wait.
        if (event.indexOf(urc) >= 0)
        {
            Log.log("There is an URC we were waiting for.", getClass());
            urcSeen = true;
        }
    }
}
