package com.galsatia.io;

/**
 * Thrown when an AT command could not be executed by the AT interpreter, or when the AT
 * interface could not be initialized.
 */
public class ATCommandFailedException extends Exception
{
    public ATCommandFailedException() {
        super();
    }

    public ATCommandFailedException(String p_strMessage) {
        super(p_strMessage);
    }
}
