/*
 * Drives the script's action classes directly in the test JVM. Class setup points user.home and
 * nvm.dir at a temporary folder, creates MicroEmulator's a: drive under it, registers the
 * file-system implementation, and opens one ATCommand that all tests share and that is released
 * once at the end. ConfigReader is fed through a FileConnection proxy. The actions run either
 * against the shared ATCommand or against subclasses that override send to return fixed firmware
 * answers or to fail. A test that changes nvm.dir restores it in finally, because the property is
 * global to the JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the script rests on, in-process, on the AT and NV stand-ins and MicroEmulator's files. */
public class RulesTest {
    /**
     * A class rule, so one folder holds the drive and the NV files for every test and is removed
     * after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File drive;

    /**
     * Shared by all tests; it takes one of the three channels, which leaves two for the tests that
     * open their own.
     */
    private static ATCommand at;

    @BeforeClass
    public static void module() throws Exception {
        // These properties are set before the file system is registered and the ATCommand is
        // opened, so that the drive and the NV files land in the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        System.setProperty("nvm.dir", new File(tmp.getRoot(), "nvm").getPath());
        drive = new File(tmp.getRoot(), ".microemulator/filesystem/a:");
        drive.mkdirs();
        new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap());
        at = new ATCommand(false);
    }

    @AfterClass
    public static void release() throws Exception {
        at.release();
    }

    @Test
    public void configLinesSplitIntoUpToFourFieldsOverAnyLineBreak() {
        // Uses CRLF, LF, a blank line and tabs: a line splits into at most four fields, extra tabs
        // stay inside the fourth ("AT+CREG=1\tX"), missing fields are null, and the blank line
        // yields no entry.
        final byte[] cfg = "DEBUG\r\nSTARTUP\tAT\nONCE\tAT+CREG?\t+CREG: 1\tAT+CREG=1\tX\n\nUPDATED\tATI\t+X\n".getBytes();
        // Uses InputStream's default markSupported, which is false, so the reader must work
        // without mark and reset.
        final InputStream unmarkable = new InputStream() {
            private int at = 0;
            public int read() { return at < cfg.length ? cfg[at++] : -1; }
            public int available() { return cfg.length - at; }
        };
        ConfigReader reader = new ConfigReader();
        // The proxy answers openInputStream with the stream and every other call with null; a call
        // to a method with a primitive return type would throw NullPointerException, so the reader
        // is expected to make no such call.
        reader.file = (FileConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { FileConnection.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("openInputStream") ? unmarkable : null;
                    }
                });
        final Vector entries = new Vector();
        // Accepts every entry and records its four fields, so the list shows exactly what the
        // parser produced.
        reader.processConfig(new CommandAction(null) {
            public boolean matches(ConfigEntry e) { return true; }
            public void execute(ConfigEntry e) {
                entries.addElement(e.action + "|" + e.unconditionalCommand + "|" + e.matchExpression + "|" + e.conditionalCommand);
            }
        });
        assertEquals("[DEBUG|null|null|null, STARTUP|AT|null|null, ONCE|AT+CREG?|+CREG: 1|AT+CREG=1\tX, UPDATED|ATI|+X|null]",
                entries.toString());
    }

    @Test
    public void processCommandCountsFailedAnswersAndUnsupportedForms() throws Exception {
        CommandAction action = new StartupAction(at);
        // Return values count failures: 0 for each success (quotes and commas included), 1 for a
        // failed answer, 2 when the conditional command also fails, and 1000 for unsupported forms
        // such as ATE2, AT\Q2 and AT+CMGF=2.
        assertEquals(0, action.processCommand("AT", null, null));
        assertEquals(0, action.processCommand("AT+CPBW=1,\"5551234\",129,\"Kate\"", null, null));
        assertEquals(1, action.processCommand("XYZ", null, null));
        assertEquals(2, action.processCommand("XYZ", "+XYZ", "ABC"));
        assertEquals(1000, action.processCommand("ATE2", null, null));
        assertEquals(1000, action.processCommand("AT\\Q2", null, null));
        assertEquals(1000, action.processCommand("AT+CMGF=2", null, null));
    }

    @Test
    public void updatedWithoutAti8ComparesAti1Alone() throws Exception {
        ATCommand noAti8 = new ATCommand(false) {
            public synchronized String send(String command) throws ATCommandFailedException {
                // ATI8 answers ERROR while every other command goes through, so the firmware
                // record has to be built from ATI1 alone.
                return command.equals("ATI8\r") ? "\r\nERROR\r\n" : super.send(command);
            }
        };
        try {
            ConfigEntry entry = new ConfigEntry();
            entry.action = "UPDATED";
            entry.unconditionalCommand = "AT";
            UpdatedAction first = new UpdatedAction(noAti8);
            assertTrue(first.matches(entry));
            first.execute(entry);
            first.prepare();
            first.cleanup();
            // The file written by cleanup holds exactly the ATI1 answer, and a new action that
            // reads it finds nothing changed, so it does not match.
            String saved = new String(Files.readAllBytes(new File(drive, "fw_info.dat").toPath()));
            assertEquals(noAti8.send("ATI1\r"), saved);
            assertFalse(new UpdatedAction(noAti8).matches(entry));
        } finally {
            noAti8.release();
        }
    }

    @Test
    public void failedNvWritesAreErrorsAndAskNoRestart() throws Exception {
        CommandAction action = new StartupAction(at);
        assertEquals(0, action.processCommand("ATE1", null, null));
        String folder = System.getProperty("nvm.dir");
        System.setProperty("nvm.dir", tmp.newFile().getPath()); // a file: no commit can store there
        try {
            // With nvm.dir pointing at a plain file, each setting that needs an NV write counts as
            // one failure and does not ask for a restart.
            assertEquals(1, action.processCommand("ATE0", null, null));
            assertEquals(1, action.processCommand("AT\\Q1", null, null));
            assertEquals(1, action.processCommand("AT+CMGF=1", null, null));
            assertEquals(1, action.processCommand("DATACENTRIC", null, null));
            assertFalse(action.rebootRequired);
        } finally {
            System.setProperty("nvm.dir", folder);
        }
    }

    @Test
    public void updatedWithoutFirmwareAnswersStillRuns() throws Exception {
        ATCommand failing = new ATCommand(false) {
            public synchronized String send(String command) throws ATCommandFailedException {
                // Every send fails, yet UPDATED still matches and prepare and cleanup complete
                // without throwing.
                throw new ATCommandFailedException();
            }
        };
        try {
            ConfigEntry entry = new ConfigEntry();
            entry.action = "UPDATED";
            UpdatedAction action = new UpdatedAction(failing);
            assertTrue(action.matches(entry));
            action.prepare();
            action.cleanup();
        } finally {
            failing.release();
        }
    }

    @Test
    public void onlyWholeNumbersAreWaitTimes() {
        assertTrue(WaitForSecAction.isInteger("3"));
        // Only unsigned digit strings count: a unit suffix and the empty string are both rejected.
        assertFalse(WaitForSecAction.isInteger("3s"));
        assertFalse(WaitForSecAction.isInteger(""));
    }
}
