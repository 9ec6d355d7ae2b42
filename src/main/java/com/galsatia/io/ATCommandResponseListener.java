package com.galsatia.io;

/**
 * Receives the response of an AT command sent with ATCommand.send(String,
 * ATCommandResponseListener).
 */
public interface ATCommandResponseListener
{
    /**
     * @param p_strResponse the response of the AT interpreter
     */
    public void ATResponse(String p_strResponse);
}
