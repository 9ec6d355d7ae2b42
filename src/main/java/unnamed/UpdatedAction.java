package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * For performing UPDATED actions.
 * <p/>
 * Extends CommandAction.
 *
 * @see CommandAction
 */
public final class UpdatedAction extends CommandAction
{
    /**
     * fw_info.dat holds the ATI1 text followed by the ATI8 text. UPDATED entries are skipped only
     * when the current responses are found in that file.
     */
    private FileConnection fwInfoFile;
    private boolean fwMatched = false;
    private boolean fwFileExisted;
    private String atiOneResponse;
    private String atiEightResponse;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int failCount = 0;
    private int updatedCount = 0;
    private String upperAction;


    public UpdatedAction(ATCommand atCommand)
    {
        super(atCommand);

        try
        {
            // The AT interface gets a 2000 ms pause before ATI1 is sent, as the log line states.
            // An interrupt only shortens the pause.
            InternalLog.log("Waiting for 2000 ms due to AT implementation on Boxwood step04", getClass());
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                InternalLog.logError(e);
            }

            // Get ATI1 response
            atiOneResponse = this.atCommand.send("ATI1\r");

            // Get ATI8 response
            atiEightResponse = this.atCommand.send("ATI8\r");

            // Open the file
            fwInfoFile = (FileConnection) Connector.open("file:///a:/fw_info.dat", Connector.READ_WRITE);
            fwFileExisted = fwInfoFile.exists();

            if (fwFileExisted)
            {
                inputStream = fwInfoFile.openInputStream();
                String readFile;
                if ((readFile = readAll(inputStream)) != null)
                {
                    // The file is split at the first "OK\r\n", the end of the saved ATI1 response.
                    // For "A\r\nOK\r\nB" the start part is "A\r\nOK" and the rest is "\r\nB".
                    String atiOneResp = splitAtMarker(readFile, "OK\r\n", true);
                    String atiEightResp = splitAtMarker(readFile, "OK\r\n", false);

                    if (atiOneResp != null && atiEightResp != null)
                    {
                        // If the current ATI8 reply contains ERROR, only ATI1 is compared, and
                        // only against the saved text up to the first OK.
                        if (atiEightResponse.indexOf("ERROR") == -1)
                        {
                            // Both responses are available
                            boolean atiOneMatch = contains(atiOneResponse, readFile);       // Compare ATI1 current response with ATI1 response obtained before reboot - from the file
                            boolean atiEightMatch = contains(atiEightResponse, readFile);    // Compare ATI8 current response with ATI8 response obtained before reboot - from the file

                            if (atiOneMatch && atiEightMatch)
                                fwMatched = true;
                        }
                        else
                        {
                            // Only ATI1 response is available
                            boolean atiOneMatch = contains(atiOneResp, atiOneResponse);  // The current ATI1 response must hold the saved one, cut after its OK

                            if (atiOneMatch)
                                fwMatched = true;
                        }
                    }
                }
                inputStream.close();
            }
        }
        catch (IOException ioe)
        {
            // If we have an error, let it be known
            Log.logError(ioe);
            // A null connection makes cleanup() skip the close.
            fwInfoFile = null;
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

        fwFileExisted = fwInfoFile != null && fwInfoFile.exists();
    }


    // Returns true if readFromFile contains response, false otherwise
    private static boolean contains(String response, String readFromFile)
    {
        if (readFromFile.indexOf(response) != -1)
            return true;
        else
            return false;
    }


    // Read all text from an input stream and return it as a String
    private static String readAll(InputStream stream)
    {
        int input;
        StringBuffer outputBuffer = new StringBuffer();

        try
        {
            if (stream.available() == 0)
                return null;

            do
            {
                if (stream.available() <= 0)
                    break;
                input = stream.read();
                outputBuffer.append((char) input);
            }
            while (true);
        }
        catch (IOException ioe)
        {
            // An IOException part way through returns whatever was read before it.
            Log.logError(ioe);
        }

        return outputBuffer.toString();
    }


    // Write text “out” to the output stream “stream” and return
    //   the number of bytes written to the stream
    private static int writeText(OutputStream stream, String out)
    {
        int ret = -1;

        if (out != null)
        {
            byte[] byteArray = out.getBytes();
            int count = byteArray.length;

            try
            {
                stream.write(out.getBytes());
                ret = count;
            }
            catch (IOException e)
            {
                Log.logError(e);
            }
        }

        return ret;
    }


    // Returns substring that excludes or includes the marker
    // If marker is not found, returns null
    private static String splitAtMarker(String input,
                                        String marker,
                                        boolean giveStart)
    {
        String response = null;

        if (marker == null || input == null)
            return null;

        int index = input.indexOf(marker);
        if (index != -1) // contains marker
        {
            if (giveStart)
                response = input.substring(0, index + 2);
            else
            {
                if (index < input.length() - 1)
                    response = input.substring(index + 2);
                else
                    response = null;
            }
        }

        return response;
    }


    /**
     * Counts every UPDATED entry that will run. Entries are skipped only when the file existed and
     * the firmware responses matched.
     */
    public final boolean matches(ConfigEntry config)
    {
        upperAction = config.action.toUpperCase();
        if (upperAction.equals("UPDATED"))
        {
            if (fwFileExisted)
            {
                if (fwMatched)
                {
                    Log.log("Parsed: action:                " + config.action,
                            this.getClass());
                    Log.log(
                            "FW version did not change according to fw_info.dat. Execution aborted.",
                            this.getClass());
                    return false; // FW version did not change
                }
                else
                {
                    updatedCount++;
                    return upperAction.equals(
                            "UPDATED"); // FW has been updated, perform UPDATED action
                }
            }
            else
            {
                updatedCount++;
                return upperAction.equals("UPDATED");
            }
        }
        else
            return false;
    }


    public final void execute(ConfigEntry config)
    {
        Log.log("PERFORM UPDATED ACTION", this.getClass());

        try
        {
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
     * The file is written only after at least one UPDATED entry ran and none failed, and only when
     * fw_info.dat could be opened. The ATI1 reply is written first, so the constructor can later
     * find it before the first "OK\r\n".
     */
    public final void prepare()
    {
        if (updatedCount == 0 || fwInfoFile == null)
            return;

        if (failCount == 0)
        {
            if (!fwFileExisted)
            {
                // Create the fw_info.dat file
                try
                {
                    fwInfoFile.create();
                    Log.log("file:///a:/fw_info.dat file has been created", this.getClass());

                    outputStream = fwInfoFile.openOutputStream();

                    // Write ATI1 response into the file
                    Log.log("ATI1 current response: " + atiOneResponse, this.getClass());
                    // The ATI8 reply is appended only after ATI1 was written and only when ATI8
                    // did not answer with ERROR.
                    if (-1 != writeText(outputStream, atiOneResponse))
                    {
                        Log.log("ATI1 info saved in file:///a:/fw_info.dat",
                                this.getClass());

                        // And now, try to write ATI8 response to fw_info.dat
                        if (atiEightResponse.indexOf("ERROR") == -1)
                        {
                            Log.log("ATI8 current response: " + atiEightResponse,
                                    this.getClass());
                            writeText(outputStream, atiEightResponse);
                            Log.log("ATI8 info saved in file:///a:/fw_info.dat",
                                    this.getClass());
                        }
                        else
                        {
                            Log.log(
                                    "ATI8 is not available. Only ATI1 info was saved in file:///a:/fw_info.dat",
                                    this.getClass());
                        }
                    }
                    else
                    {
                        Log.log("ATI1 response is invalid:" + atiOneResponse,
                                this.getClass());
                        // Don't write anything, just let the user know
                    }

                    outputStream.close();
                    fwInfoFile.close();
                    Log.log("UPDATED action counter: " + updatedCount, this.getClass());
                }
                catch (IOException ioe)
                {
                    Log.logError(ioe);
                }
            }
            else
            {
                // Overwrite the file with the new information
                try
                {
                    fwInfoFile.truncate(0);
                    outputStream = fwInfoFile.openOutputStream();
                    // Write ATI1 response into the file
                    Log.log("ATI1 current response: " + atiOneResponse, this.getClass());
                    if (-1 != writeText(outputStream, atiOneResponse))
                    {
                        Log.log("ATI1 info saved in file:///a:/fw_info.dat",
                                this.getClass());

                        // And now, try to write ATI8 response to fw_info.dat
                        if (atiEightResponse.indexOf("ERROR") == -1)
                        {
                            Log.log("ATI8 current response: " + atiEightResponse,
                                    this.getClass());
                            writeText(outputStream, atiEightResponse);
                            Log.log("ATI8 info saved in file:///a:/fw_info.dat",
                                    this.getClass());
                        }
                        else
                        {
                            Log.log(
                                    "ATI8 is not available. Only ATI1 info was saved in file:///a:/fw_info.dat",
                                    this.getClass());
                        }
                    }
                    else
                    {
                        Log.log("ATI1 response is invalid", this.getClass());
                        // Don't write anything, just let the user know
                    }

                    outputStream.close();
                    fwInfoFile.close();
                    Log.log("UPDATED action counter: " + updatedCount, this.getClass());
                    // Let the user know what we did
                    Log.log(
                            "file:///a:/fw_info.dat file has been overwritten with current FW version",
                            this.getClass());
                }
                catch (IOException ioe)
                {
                    Log.logError(ioe);
                }
            }
        }
        else
        {
            // Not all commands from the UPDATED categories were
            // executed successfully. Don't create the file.
            Log.log("Not all UPDATED actions are successfull, " + failCount
                    + " commands has been executed unsuccessfully", this.getClass());
            Log.log("file:///a:/fw_info.dat is not going to be created/updated",
                    this.getClass());
        }
    }


    public final void cleanup()
    {
        if (fwInfoFile != null)
        {
            try
            {
                fwInfoFile.close();
            }
            catch (IOException ioe)
            {
                Log.logError(ioe);
            }
        }
    }
}
