/*
 * Runs each config entry whose action is STARTUP, ignoring case, by passing its three command
 * fields to processCommand.
 */
package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

/**
 * For performing STARTUP actions.
 * <p/>
 * Extends CommandAction.
 *
 * @see CommandAction
 */
public final class StartupAction extends CommandAction
{
    public StartupAction(ATCommand atCommand)
    {
        super(atCommand);
    }


    public final boolean matches(ConfigEntry config)
    {
        return config.action.equalsIgnoreCase("STARTUP");
    }


    public final void execute(ConfigEntry config)
    {
        Log.log("PERFORM STARTUP ACTION", this.getClass());

        try
        {
            // The result is ignored and the three exception types are only logged, so a failing
            // entry is neither counted nor stops the entries after it.
            processCommand(config.unconditionalCommand, config.matchExpression, config.conditionalCommand);
        }
        catch (IllegalStateException ise)
        {
            Log.logError(ise);
        }
        catch (IllegalArgumentException iae)
        {
            Log.logError(iae);
        }
        catch (ATCommandFailedException acfe)
        {
            Log.logError(acfe);
        }
    }
}
