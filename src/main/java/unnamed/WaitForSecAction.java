/*
 * Handles WAITFORSEC entries by blocking for the number of seconds in the entry's unconditional
 * command, or 10 seconds when that is null or not an integer. The countdown sleeps one second per
 * step and logs the seconds left.
 */
package unnamed;

import com.galsatia.io.ATCommand;

/**
 * For performing WAITFORSEC actions.
 * <p/>
 * Extends CommandAction.
 *
 * @see CommandAction
 */
public final class WaitForSecAction extends CommandAction
{
    public WaitForSecAction(ATCommand atCommand)
    {
        super(atCommand);
    }


    public final boolean matches(ConfigEntry config)
    {
        return config.action.toUpperCase().equals("WAITFORSEC");
    }


    public final void execute(ConfigEntry config)
    {
        String delay = config.unconditionalCommand;

        Log.log("PERFORM WAITFORSEC ACTION", getClass());

        if (delay != null)
        {
            // A negative value such as "-5" passes this check and gives no wait, since the
            // countdown loop then never runs.
            if (isInteger(delay))
                countDown(Integer.parseInt(delay)); // block for this amount of delay in seconds
            else
            {
                Log.log("Cannot parse the delay time properly." +
                        " Default value is going to be used: 10 seconds",
                        getClass());
                countDown(10); // block for 10 seconds if we cannot parse the string properly
            }
        }
        else
        {
            Log.log("Default value of timeout is going to be used: 10 seconds",
                    getClass());
            countDown(10); // block for 10 seconds if we have a null String
        }
    }


    /**
     * True exactly when Integer.parseInt accepts the string; null also makes it throw
     * NumberFormatException, so null gives false.
     */
    public static boolean isInteger(String input)
    {
        boolean result = true;
        try
        {
            Integer.parseInt(input);
        }
        catch (NumberFormatException e)
        {
            result = false;
        }

        return (result);
    }


    private void countDown(int delay)
    {
        Log.log(
                "Started to count down the requested delay.." + delay + " seconds",
                getClass());
        for (int i = 0; i < delay; i++)
        {
            try
            {
                // n runs from delay down to 1, so the else branch is never taken; an interrupted
                // sleep is only logged, which shortens the total wait.
                int n = delay - i;
                if (n > 0)
                    Log.log(n + " seconds left...", getClass());
                else
                    Log.log("0 seconds left...", getClass());
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
                Log.logError(ie);
            }
        }
        Log.log("Proceeding further the ATonSYSSTARTcfg file.", getClass());
    }
}
