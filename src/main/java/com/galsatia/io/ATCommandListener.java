package com.galsatia.io;

/**
 * Receives the unsolicited results (URCs) of the AT interpreter and the changes of the serial
 * interface lines. Registered with ATCommand.addListener.
 */
public interface ATCommandListener
{
    /**
     * @param p_strEvent the unsolicited result text
     */
    public void ATEvent(String p_strEvent);

    public void RINGChanged(boolean p_fSignalState);

    public void DSRChanged(boolean p_fSignalState);

    public void DCDChanged(boolean p_fSignalState);

    /**
     * @param p_fSignalState true when a data connection has been established, false when it ended
     */
    public void CONNChanged(boolean p_fSignalState);
}
