/*
 * Runs the whole MIDlet end to end in MicroEmulator's Headless launcher, in a child JVM. Each run
 * writes ATonSYSSTART.cfg onto the test's own a: drive, or deletes it, and starts the child with
 * user.home, nvm.dir and module.revision pointing at the test's folders. Standard output and
 * standard error go into a log file, and the run waits up to 60 seconds for exit code 0.
 * Assertions then search the log, mostly for texts in a set order, or read back bytes from the NV
 * block files the script wrote. A URC reaches the child through its standard input once the log
 * shows the script is waiting for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MIDlet started as run.sh starts it, in MicroEmulator's Headless launcher in a
 * child JVM, on a drive a:/ and an NV folder of the test's own.
 */
public class ScriptTest {
    /**
     * A per-test rule, so every test starts with no ran_once.dat, fw_info.dat or NV files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File drive;

    private File nvm;

    @Before
    public void folders() {
        drive = new File(tmp.getRoot(), ".microemulator/filesystem/a:");
        drive.mkdirs();
        nvm = new File(tmp.getRoot(), "nvm");
    }

    private String run(String cfg) throws Exception {
        // Revision 01.000 with no URC to send.
        return run(cfg, "01.000", null, null);
    }

    /** Runs cfg (null: none); types the URC once the log holds the awaited text. */
    private String run(String cfg, String revision, String awaited, String urc) throws Exception {
        File cfgFile = new File(drive, "ATonSYSSTART.cfg");
        if (cfg == null) {
            // A null config deletes the file, which exercises the path where the file does not
            // exist.
            cfgFile.delete();
        } else {
            Files.write(cfgFile.toPath(), cfg.getBytes("US-ASCII"));
        }
        // Each run gets its own log; merging the error stream means that stack traces land in it
        // too.
        File log = tmp.newFile();
        // The child uses the same java binary and class path as the test, so it loads the same
        // classes.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + tmp.getRoot(), "-Dnvm.dir=" + nvm,
                "-Dmodule.revision=" + revision, "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "--quit", "com.welrotec.custJRC.MainMidlet")
                .redirectErrorStream(true).redirectOutput(log).start();
        if (awaited != null) {
            // Polls every 100 ms, and also stops if the child exits first, so that a text that
            // never appears cannot hang the test here.
            while (p.isAlive() && !read(log).contains(awaited)) {
                Thread.sleep(100);
            }
            OutputStream in = p.getOutputStream();
            // The child's standard input; the trailing '\n' ends the line, so it is taken as one
            // URC.
            in.write((urc + "\n").getBytes("US-ASCII"));
            in.flush();
        }
        // A child still running after 60 seconds is killed, and the test fails with the log.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("The MIDlet did not end:\n" + read(log));
        }
        String out = read(log);
        // The log is the failure message, so a non-zero exit shows what the script printed.
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
    }

    private int nvByte(int block, int offset) throws IOException {
        // Each block is a file named by its decimal block number; masking with 0xFF gives the byte
        // as 0 to 255.
        return Files.readAllBytes(new File(nvm, String.valueOf(block)).toPath())[offset] & 0xFF;
    }

    /**
     * Each search starts where the previous match ended, so the texts must appear in the given
     * order without overlapping: in the log "ab", the texts "ab" then "b" fail, because the search
     * for "b" starts at index 2.
     */
    private static void assertInOrder(String log, String... texts) {
        int at = 0;
        for (int i = 0; i < texts.length; i++) {
            int next = log.indexOf(texts[i], at);
            assertTrue("missing in order: " + texts[i] + "\n" + log, next != -1);
            at = next + texts[i].length();
        }
    }

    @Test
    public void scriptRunsToItsEndAndMissingCfgEndsCleanly() throws Exception {
        assertInOrder(run("DEBUG\r\n"), "Parsing configuration ATonSYSSTART.cfg file complete",
                "AT Command object has been released");
        assertTrue(run(null).contains("File: file:///a:/ATonSYSSTART.cfg does not exist"));
    }

    @Test
    public void debugSwitchesTheLogOnForEveryPass() throws Exception {
        // DEBUG comes after STARTUP, yet STARTUP's send is logged, so the switch cannot depend on
        // where the line appears.
        assertTrue(run("STARTUP\tAT\nDEBUG\n").contains("Sending unconditional command: AT"));
    }

    @Test
    public void debugInternalSwitchesOnlyTheInternalLog() throws Exception {
        String log = run("DEBUGINTERNAL\nSTARTUP\tAT\n");
        assertTrue(log.contains("[INTERNAL]PERFORM DEBUGINTERNAL ACTION"));
        // DEBUGINTERNAL turns on only the internal log, so the normal action messages stay silent.
        assertFalse(log.contains("PERFORM STARTUP ACTION"));
    }

    @Test
    public void waitForSecCountsDown() throws Exception {
        assertInOrder(run("DEBUG\nWAITFORSEC\t1\n"), "count down the requested delay..1 seconds",
                "1 seconds left...", "Proceeding further");
    }

    @Test
    public void waitForUrcEndsOnTheUrcOrTheTimeout() throws Exception {
        // The first wait allows 30 seconds, but the URC is typed as soon as the wait is logged, so
        // the run ends well under 25 seconds; the second wait of 1 second gets no URC and times
        // out.
        long start = System.currentTimeMillis();
        String log = run("DEBUG\nWAITFORURC\t+CREG: 1\t30\nWAITFORURC\t+CGREG: 1\t1\n", "01.000",
                "The URC to wait for is: +CREG: 1", "+CREG: 1");
        assertTrue(System.currentTimeMillis() - start < 25000);
        assertInOrder(log, "There is an URC we were waiting for.", "No URC occurred. Timeout expired.");
    }

    @Test
    public void startupSendsTheConditionalCommandOnlyWithoutTheMatch() throws Exception {
        // The same line runs twice: the first query reports "+CREG: 0", which does not match, so
        // AT+CREG=1 is sent; the second query then reports "+CREG: 1", and the conditional command
        // is skipped.
        String line = "STARTUP\tAT+CREG?\t+CREG: 1\tAT+CREG=1\r\n";
        assertInOrder(run("DEBUG\r\n" + line + line), "+CREG: 0", "Sending conditional command: AT+CREG=1",
                "+CREG: 1", "Execution of conditional AT Command aborted");
    }

    @Test
    public void onceRunsUntilItsMarkerExists() throws Exception {
        String cfg = "DEBUG\nONCE\tAT+CREG=1\n";
        assertTrue(run(cfg).contains("PERFORM ONCE ACTION"));
        assertTrue(new File(drive, "ran_once.dat").exists());
        // The second run finds the marker left by the first and skips every ONCE line.
        String log = run(cfg);
        assertTrue(log.contains("ran_once.dat file exists, execution aborted."));
        assertFalse(log.contains("PERFORM ONCE ACTION"));
    }

    @Test
    public void onceMakesNoMarkerAfterAFailure() throws Exception {
        // AT succeeds, XYZ fails and AT+ICF=3 is refused, which gives two failures, so no marker
        // is written.
        assertTrue(run("DEBUG\nONCE\tAT\nONCE\tXYZ\nONCE\tAT+ICF=3\n").contains("2 commands has been executed unsuccessfully"));
        assertFalse(new File(drive, "ran_once.dat").exists());
    }

    @Test
    public void updatedRunsWhenTheFirmwareChanges() throws Exception {
        String cfg = "DEBUG\nUPDATED\tAT\n";
        assertTrue(run(cfg).contains("PERFORM UPDATED ACTION"));
        assertTrue(read(new File(drive, "fw_info.dat")).contains("REVISION 01.000"));
        String log = run(cfg);
        assertTrue(log.contains("FW version did not change according to fw_info.dat."));
        assertFalse(log.contains("PERFORM UPDATED ACTION"));
        // A new module.revision counts as a firmware change, so the action runs again and
        // fw_info.dat records 02.000.
        assertTrue(run(cfg, "02.000", null, null).contains("PERFORM UPDATED ACTION"));
        assertTrue(read(new File(drive, "fw_info.dat")).contains("REVISION 02.000"));
    }

    @Test
    public void baudRateIsWrittenIntoCal5() throws Exception {
        run("ONCE\tAT+IPR=57600\n");
        // Three little-endian bytes at offsets 56 to 58: 57600 is 0xE100, stored as 0x00, 0xE1,
        // 0x00, and read back as 0 | 0xE1 << 8 | 0 << 16 = 57600.
        assertEquals(57600, nvByte(520093700, 56) | nvByte(520093700, 57) << 8 | nvByte(520093700, 58) << 16);
    }

    @Test
    public void echoOffIsWrittenIntoCal9() throws Exception {
        run("ONCE\tATE0\n");
        assertEquals(0, nvByte(520093704, 0xCC));
    }

    @Test
    public void flowControlIsWrittenIntoCal9() throws Exception {
        run("ONCE\tAT\\Q1\n");
        assertEquals(1, nvByte(520093704, 0xEE));
    }

    @Test
    public void smsFormatIsWrittenIntoCal9() throws Exception {
        run("ONCE\tAT+CMGF=1\n");
        assertEquals(1, nvByte(520093704, 0xB6));
    }

    @Test
    public void utaDumpLogsTheBlockAsHex() throws Exception {
        String log = run("DEBUGINTERNAL\nSTARTUP\tUTADUMP?9\nSTARTUP\tUTADUMP?4\n");
        // UTADUMP?9 dumps the block as hex lines starting at offset 00000, while UTADUMP?4 is
        // logged as an internal error.
        assertInOrder(log, "[INTERNAL]00000 01 01 00 00", "[unnamed.Log] [INTERNAL][ERROR] [INTERNAL]Cannot access NV item");
    }

    @Test
    public void dataCentricSetsTwoBytes() throws Exception {
        run("STARTUP\tDATACENTRIC\n");
        // DATACENTRIC sets the two adjacent bytes 7016 and 7017 to 1.
        assertEquals(1, nvByte(805961728, 7016));
        assertEquals(1, nvByte(805961728, 7017));
    }

    @Test
    public void rebootIsSentUnderOnceAndOnlyLoggedUnderStartup() throws Exception {
        // Under ONCE a setting that needs a restart triggers AT+CFUN=1,1, while under STARTUP the
        // need is only logged.
        assertTrue(run("DEBUG\nONCE\tAT+CFUN=1,1\n").contains("using At+CFUN=1,1 now."));
        String log = run("DEBUG\nSTARTUP\tATE0\n");
        assertTrue(log.contains("Module restart is necessary"));
        assertFalse(log.contains("using At+CFUN=1,1 now."));
    }

    @Test
    public void settingsAlreadySetWriteNothing() throws Exception {
        // Every value asked for is already in place in a fresh NV folder, so nothing is written
        // and no restart is asked for.
        String log = run("DEBUG\nSTARTUP\tATE1\nSTARTUP\tAT\\Q3\nSTARTUP\tAT+CMGF=0\nSTARTUP\tAT+IPR=115200\n");
        assertInOrder(log, "Echo was already set in NVBlock.", "Flow control for ASC0/1 was already RTS/CTS in NVBlock.",
                "SMS Format was already in PDU Mode.", "Current baud rate is the same as requested baud rate");
        assertFalse(log.contains("Module restart is necessary"));
    }

    @Test
    public void refusalsAreLoggedAndTheScriptGoesOn() throws Exception {
        // Each refusal is logged without stopping the script; the trailing "\n" pins the last
        // match to the plain AT line.
        String log = run("DEBUG\nSTARTUP\tAT+IPR=12345\nSTARTUP\tUTADUMP?4\nSTARTUP\tAT+ICF=3\nSTARTUP\tAT\n");
        assertInOrder(log, "Requested baud rate cannot be set.", "Cannot read NV block.",
                "[unnamed.Log] [ERROR] AT+ICF=3", "Sending unconditional command: AT\n");
    }

    @Test
    public void badNvHeaderIsRefused() throws Exception {
        nvm.mkdirs();
        // An all-zero block fails the header check, so the ATE1 write is refused and the byte at
        // 0xCC stays 0.
        byte[] cal9 = new byte[7808];
        Files.write(new File(nvm, "520093704").toPath(), cal9);
        assertTrue(run("DEBUG\nSTARTUP\tATE1\n").contains("Header version & revision bytes different from 0x01 0x01."));
        assertEquals(0, nvByte(520093704, 0xCC));
    }
}
