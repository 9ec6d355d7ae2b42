package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * For performing ONCE actions.
 * <p/>
 * This class extends CommandAction.
 *
 * @see CommandAction
 */
public final class OnceAction extends CommandAction
{
    /**
     * The ran_once.dat marker is looked up once here. A file created later by prepare() does not
     * change matches() during the same run.
     */
    private FileConnection runOnceFile;
    private boolean fileExists;
    private int failCount = 0;
    private int onceCount = 0;


    public OnceAction(ATCommand atCommand)
    {
        super(atCommand);

        try
        {
            // Create the file connection to check if ran_once.dat exists
            runOnceFile = (FileConnection) Connector.open("file:///a:/ran_once.dat", Connector.READ_WRITE);
        }
        catch (IOException ioe)
        {
            Log.logError(ioe);
            runOnceFile = null;
        }

        fileExists = runOnceFile != null && runOnceFile.exists();
    }


    /**
     * Matches only ONCE entries, and only while the marker was absent at construction. Each match
     * is counted so that prepare() can tell whether any ONCE entry ran.
     */
    public final boolean matches(ConfigEntry config)
    {
        if (fileExists)
        {
            // Only ONCE entries produce the abort message. Entries for other actions return false
            // silently.
            if (config.action.equalsIgnoreCase("ONCE"))
            {
                Log.log("Parsed: action:                " + config.action,
                        this.getClass());
                Log.log("ran_once.dat file exists, execution aborted.", this.getClass());
            }

            return false;
        }
        else
        {
            if (config.action.equalsIgnoreCase("ONCE"))
                onceCount++;
            return config.action.equalsIgnoreCase("ONCE");
        }
    }


    public final void execute(ConfigEntry config)
    {
        Log.log("PERFORM ONCE ACTION", this.getClass());

        try
        {
            // A nonzero result or a caught exception counts as a failure.
            if (processCommand(config.unconditionalCommand, config.matchExpression,
                               config.conditionalCommand) != 0)
            {
                failCount++;
            }
        }
        catch (IllegalStateException ise)
        {
            Log.logError(ise);
            failCount++;
        }
        catch (IllegalArgumentException iae)
        {
            Log.logError(iae);
            failCount++;
        }
        catch (ATCommandFailedException acfe)
        {
            Log.logError(acfe);
            failCount++;
        }
    }


    /**
     * The marker is created only if at least one ONCE entry matched and none failed, so a partly
     * failed run repeats on the next start. With no ONCE entries, or no marker connection, nothing
     * is created or logged.
     */
    public final void prepare()
    {
        if (fileExists || runOnceFile == null)
            return;

        if (onceCount != 0 && failCount == 0)
        {
            // Create ran_once.dat file
            try
            {
                runOnceFile.create();

                // Let the user know we created the file
                Log.log("ONCE action counter: " + onceCount, this.getClass());
                Log.log("file:///a:/ran_once.dat file has been created",
                        this.getClass());
            }
            catch (IOException ioe)
            {
                Log.logError(ioe);
            }
        }
        else if (onceCount != 0)
        {
            // Not all ONCE actions were executed successful,
            // notify the user and abort.
            Log.log("Not all ONCE actions are successfull, " + failCount
                    + " commands has been executed unsuccessfully", this.getClass());
            Log.log("file:///a:/ran_once.dat is not going to be created",
                    this.getClass());
        }
    }


    /**
     * Does nothing when the constructor failed to open the file and left the connection null.
     */
    public final void cleanup()
    {
        if (runOnceFile != null)
        {
            try
            {
                runOnceFile.close();
            }
            catch (IOException ioe)
            {
                Log.logError(ioe);
            }
        }
    }


    public final boolean reportRebootNeeded()
    {
        if (this.rebootRequired)
            Log.log(
                "Non-volatile settings have been changed. Reboot will be performed.",
                this.getClass());
        return this.rebootRequired;
    }
}
