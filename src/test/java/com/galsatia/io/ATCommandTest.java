/*
 * Runs ATCommand in the test JVM and checks exactly what comes back from blocking and
 * listener-based sends, URCs, dialing, data mode, line changes, cancelling and release. System.in
 * is replaced by a pipe once for the whole class, before any ATCommand is opened, so that URC
 * lines written to urcs reach the open instances. Each test gets a fresh ATCommand and releases it
 * afterwards. Listener callbacks arrive on other threads, so Recorder appends to the shared events
 * list under its lock, and await polls that list against a five-second deadline.
 */
package com.galsatia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** A real ATCommand on the AT interpreter stand-in, whose URCs come from stdin. */
public class ATCommandTest {
    /**
     * A send or await that blocks for good fails the test after 30 seconds instead of hanging the
     * whole run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Static, so every test writes into the same pipe; each '\n'-terminated line written here is
     * taken as one URC.
     */
    private static PipedOutputStream urcs;

    /**
     * Opened before each test and released after it, so that no test inherits a channel or a call
     * from another; releaseFreesTheChannel shows that only three instances can be open at once.
     */
    private ATCommand at;

    /**
     * Written by listener threads and read by the test thread, always under its own monitor; its
     * toString form "[a, b]" is what the assertions compare.
     */
    private final Vector events = new Vector();

    @BeforeClass
    public static void stdin() throws Exception {
        urcs = new PipedOutputStream();
        // The pipe is never closed, so reads from System.in block until a test writes a line.
        System.setIn(new PipedInputStream(urcs));
    }

    @Before
    public void open() throws Exception {
        at = new ATCommand(false);
    }

    @After
    public void release() throws Exception {
        // Releasing here frees the channel, so the next test's open does not run out of instances.
        at.release();
    }

    /** Records every event, and waits until one holding the text has come. */
    private class Recorder implements ATCommandListener, ATCommandResponseListener {
        public void ATEvent(String event) { add("URC" + event.trim()); }
        public void RINGChanged(boolean on) { add("RING " + on); }
        public void DSRChanged(boolean on) { add("DSR " + on); }
        public void DCDChanged(boolean on) { add("DCD " + on); }
        public void CONNChanged(boolean on) { add("CONN " + on); }
        public void ATResponse(String response) { add("RSP" + response.trim()); }

        private void add(String event) {
            synchronized (events) {
                events.addElement(event);
                // Wakes any await blocked on the list so that it checks again at once.
                events.notifyAll();
            }
        }
    }

    /**
     * The deadline is fixed before the loop, and wait(100) lets it be checked again even if no
     * event arrives; when five seconds pass without the text, the assertion fails and prints the
     * list as it stands.
     */
    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (!events.contains(event)) {
                assertTrue(event + " missing from " + events, System.currentTimeMillis() < end);
                events.wait(100);
            }
        }
    }

    @Test
    public void sendReturnsTheWholeAnswer() throws Exception {
        at.send("AT+COPS=2\r");
        // AT+COPS=2 stores the value first, so the query echoes it back inside the full framing,
        // with the blank line before OK.
        assertEquals("\r\n+COPS: 2\r\n\r\nOK\r\n", at.send("AT+COPS?\r"));
    }

    @Test
    public void sendWithListenerReturnsAtOnce() throws Exception {
        at.send("ATD123\r", new Recorder());
        // The list is still empty here because send returns before the dial is answered; the
        // CONNECT response arrives later through ATResponse.
        assertTrue(events.isEmpty());
        await("RSPCONNECT 9600");
    }

    @Test
    public void listenersHearUrcsAndLineChanges() throws Exception {
        at.addListener(new Recorder());
        urcs.write("RING\n+CREG: 1\n".getBytes());
        urcs.flush();
        await("URC+CREG: 1");
        // Dropping the DSR event of the open keeps the exact-order check below from depending on
        // whether that event reaches this listener.
        events.remove("DSR true");
        // A RING line sets the ring indicator before the URC is delivered and clears it after, so
        // the order is fixed.
        assertEquals("[RING true, URCRING, RING false, URC+CREG: 1]", events.toString());
        assertEquals("\r\nCONNECT 9600\r\n", at.send("ATD123\r"));
        await("CONN true");
        at.breakConnection();
        await("CONN false");
        // DCD must rise with the connection and fall when it is broken, in that order.
        assertTrue(events.indexOf("DCD true") < events.indexOf("DCD false"));
    }

    @Test
    public void aListenerThatThrowsHoldsNoLaterEventBack() throws Exception {
        // This listener throws on every URC; the second URC arriving afterwards shows that
        // dispatch goes on past the exception.
        at.addListener(new Recorder() {
            public void ATEvent(String event) {
                super.ATEvent(event);
                throw new RuntimeException("listener fault");
            }
        });
        urcs.write("+CREG: 1\n+CREG: 2\n".getBytes());
        urcs.flush();
        await("URC+CREG: 2");
    }

    @Test
    public void aUrcLeavesTheRunningCommandRunning() throws Exception {
        at.send("ATD123\r", new Recorder());
        at.addListener(new Recorder());
        urcs.write("+CREG: 1\n".getBytes());
        urcs.flush();
        await("URC+CREG: 1");
        try {
            // A second command is refused while the asynchronous dial is still pending, even after
            // a URC has come in between.
            at.send("AT\r");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("There is already an AT command running", e.getMessage());
        }
        await("RSPCONNECT 9600");
    }

    @Test
    public void cancelAbortsARunningCommand() throws Exception {
        at.send("ATD123\r", new Recorder());
        at.cancelCommand();
        // Cancelling answers the pending dial with ABORTED, and no data connection is set up.
        await("RSPABORTED");
        assertFalse(at.getCONN());
        try {
            at.cancelCommand();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("There is currently no AT command running", e.getMessage());
        }
    }

    @Test
    public void dataConnectionCarriesBytesUntilBroken() throws Exception {
        // A blocking dial returns only after CONNECT, so the CONN and DCD lines are already up
        // when it returns.
        at.send("ATD123\r");
        assertTrue(at.getCONN());
        assertTrue(at.getDCD());
        try {
            at.send("AT\r");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("ATCommand instance is in transparent data mode", e.getMessage());
        }
        at.getDataOutputStream().write("hello".getBytes());
        byte[] got = new byte[5];
        InputStream in = at.getDataInputStream();
        // A read may return fewer bytes than asked for, so the loop adds up the counts until all
        // five looped-back bytes are in.
        for (int n = 0; n < got.length; n += in.read(got, n, got.length - n)) {
        }
        assertArrayEquals("hello".getBytes(), got);
        // Breaking the connection returns the hang-up text and drops both lines.
        assertEquals("\r\nNO CARRIER\r\n", at.breakConnection());
        assertFalse(at.getCONN());
        assertFalse(at.getDCD());
    }

    @Test
    public void linesAndDtrEndingTheCall() throws Exception {
        at.send("AT\r"); // after the events of the open
        assertTrue(at.getDSR());
        assertFalse(at.getRING());
        assertTrue(at.csdSupported());
        at.addListener(new Recorder());
        at.send("ATD123\r");
        // Dropping DTR ends the data call, after which the channel takes commands again.
        at.setDTR(false);
        await("CONN false");
        assertFalse(at.getDCD());
        assertTrue(at.send("AT\r").indexOf("OK") != -1);
    }

    @Test
    public void releaseFreesTheChannel() throws Exception {
        ATCommand second = new ATCommand(false);
        ATCommand third = new ATCommand(false);
        try {
            // This is the fourth open instance (at, second, third), which goes beyond the three
            // allowed.
            new ATCommand(false);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("No free AT interpreter instance", e.getMessage());
        }
        third.send("ATD123\r");
        // Release works even while the instance is in data mode; afterwards the instance refuses
        // every send, and its slot can be opened again.
        third.release();
        try {
            third.send("AT\r");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("ATCommand instance has been released", e.getMessage());
        }
        new ATCommand(false).release();
        second.release();
    }

    @Test
    public void refusedCommands() throws Exception {
        StringBuffer tooLong = new StringBuffer("AT");
        // Stops at length 1025, one character past 1024.
        while (tooLong.length() <= 1024) {
            tooLong.append('E');
        }
        // Null, empty, blank, overlong, and the baud-rate, flow-control and character-framing
        // settings are each expected to be rejected with IllegalArgumentException before they
        // reach the interpreter.
        String[] refused = { null, "", " \r", tooLong.toString(), "AT+IPR=9600\r", "at\\q3\r", "AT+ICF=3\r" };
        for (int i = 0; i < refused.length; i++) {
            try {
                at.send(refused[i]);
                fail(refused[i]);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
        // After all the rejections the channel still answers a plain AT.
        assertTrue(at.send("AT\r").indexOf("OK") != -1);
    }
}
