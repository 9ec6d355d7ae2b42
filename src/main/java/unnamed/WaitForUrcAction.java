package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

/**
 * The URC text to wait for comes from unconditionalCommand and the timeout in seconds comes from
 * matchExpression.
 */
public final class WaitForUrcAction extends CommandAction
{
    private UrcListener urcListener;

    public WaitForUrcAction(ATCommand atCommand)
    {
        super(atCommand);
    }


    public final boolean matches(ConfigEntry config)
    {
        return config.action.toUpperCase().equals("WAITFORURC");
    }


    public final void execute(ConfigEntry config)
    {
        String urcToWait = config.unconditionalCommand;
        String timeout = config.matchExpression;

        Log.log("PERFORM WAITFORURC ACTION", this.getClass());

        // Initiate event listener
        if (urcToWait != null)
        {
            Log.log("URC to wait for: " + urcToWait, this.getClass());

            try
            {
                // Create ATEvents Listener
                urcListener = new UrcListener(urcToWait);
                // The listener is registered before the sync AT is sent, so URCs arriving from
                // this point on are recorded.
                atCommand.addListener(urcListener);

                Log.log("AT Command Listener has been added.", getClass());
                Log.log("The URC to wait for is: " + urcToWait, getClass());

                // When Listener is created and registered as listener, we should send at command once.
                //   Control will return only after response is ok or throws exception on other case
                String syncCommand = "AT\r";

                Log.log("Sending init AT command: AT ", getClass());
                String response = atCommand.send(syncCommand);

                // Trace
                Log.log("Init command response: " + "\r\n" + response, getClass());
            }
            catch (ATCommandFailedException acfe)
            {
                // A failed sync command is only logged. The wait below still runs with the
                // listener registered.
                Log.logError(acfe);
            }

            // A null or non-integer timeout falls back to 10 seconds.
            if (timeout != null)
            {
                if (WaitForSecAction.isInteger(timeout))
                {
                    int timeoutInt = Integer.parseInt(timeout);

                    Log.log("Requested timeout to wait for in case of no URC occurs: " + timeoutInt + " seconds", getClass());

                    waitForUrc(timeoutInt); // block for this amount of delay in seconds
                }
                else
                {
                    Log.log("Cannot parse the delay time properly." +
                            " Default value is going to be used: 10 seconds", getClass());
                    waitForUrc(10); // block for 10 seconds if we cannot parse the string properly
                }
            }
            else
            {
                Log.log("Default value of timeout is going to be used: 10 seconds", getClass());
                Log.log("Start to wait for: 10 seconds ", this.getClass());
                waitForUrc(10); // block for 10 seconds if we have a null String
                Log.log("Waiting finished.", this.getClass());
            }
        }
        else
        {
            Log.log("URC to wait for is missing. Please, review ATonSYSSTART.cfg file", this.getClass());
        }
    }


    /**
     * Polls the listener flag once per second, so a URC is noticed up to a second late. The
     * atCommand monitor is held for the whole wait. With a timeout of zero or less the loop never
     * runs, and the listener is removed all the same.
     */
    private void waitForUrc(int timeout)
    {
        // notify() requires holding the monitor of atCommand
        synchronized (atCommand)
        {
            Log.log("Started to count down the requested delay..", getClass());

            // In waiting loop we go until timeout expires or urc seen.
            for (int i = 0; i < timeout; i++)
            {
                try
                {
                    int n = timeout - i;
                    if (n > 0)
                        Log.log(n + " seconds left...", getClass());
                    else
                        Log.log("0 seconds left...", getClass());

                    // Basically we just wait here. Listener will be activated by the system.
                    Thread.sleep(1000);

                    if (urcListener.getUrcSeen())
                    {
                        // Cancel the timeout.
                        InternalLog.log("Event Status: " + urcListener.getUrcSeen(), getClass());

                        atCommand.notify();

                        // Stop waiting; the listener is removed below.
                        break;
                    }

                    // Timer expired.
                    else if (i == timeout - 1)
                    {
                        Log.log("No URC occurred. Timeout expired." +
                                " Proceeding further the ATonSYSSTARTcfg file.", getClass());

                        atCommand.notify();
                    }
                }
                catch (InterruptedException ie)
                {
                    Log.logError(ie);
                }
            }
            // Removed once here, after a URC, a timeout or a loop that never ran.
            atCommand.removeListener(urcListener);
        }
    }
}
