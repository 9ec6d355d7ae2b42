package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import me.regexp.RE;

/**
 * The class ATCommand provides facilities to execute AT commands at the
 * integrated AT parser. Furthermore there are several methods to control the
 * AT parsers serial interface lines and related listener classes. Additionally
 * AT commands responses may be received asynchronously by means of the
 * functionality provided by this class.
 */
public class ATCommand
{
    private int m_iPort = -2;

    private String m_strResponse = null;

    private ATCommandResponseListener m_ResponseListener = null;

    private int m_State = ATState.IDLE;

    private boolean m_is_canceling = false;

    private int m_V24State = 0;

    private final ComEventThread m_EventThread = new ComEventThread();

    private final Listeners m_Listeners = new Listeners();

    private final Parser m_Parser = new Parser();

    private final OutputStreamDataConnection m_DataOut = new OutputStreamDataConnection();

    private final InputStreamDataConnection m_DataIn = new InputStreamDataConnection();

    private int m_iRegisteredListeners = 0;

    private int m_iExecutedListeners = 0;

    private final Object m_oSyncListeners = new Object();

    private static final int BUFFER_SIZE = 1024;

    private static final int MAX_CMD_LEN = 1024;

    private static final int ASYNC_MAX_RSP_LEN = 1024;

    private static final int DEFAULT_RSP_LEN = 61440;

    private static final int MAXIMUM_RSP_LEN = 1048576;

    private static final byte[] ABORT_COMMAND = { 0x0D, 0x0D, 0x1B };

    private static final String ENCODING = "US-ASCII";

    private class ComEventThread extends Thread {
        public void run() {
            int iComEvent;
            int iV24State;
            int iState;

            setPriority(Thread.MAX_PRIORITY);
            // The constructor holds this monitor while starting the thread, so this block only
            // runs once the constructor is inside wait. The notify cannot be lost.
            synchronized (this) {
                notifyAll();
            }

            while (true) {
                try {
                    iComEvent = ATCommandHelper.nativeWaitCom(m_iPort);
                    // The native wait runs outside the lock, so other threads can use m_Sync while
                    // no event is pending. Every state change below happens under m_Sync.
                    synchronized (m_Sync) {
                        iV24State = ATCommandHelper.nativeReadV24(m_iPort);

                        switch (iComEvent) {
                        case 10: // RI_CHANGED
                            // This keeps the bits above the low byte, such as CSD, and takes the
                            // line bits from the port. For example, a state of 16384|16 with a
                            // port value of 64 gives 16384|64.
                            m_V24State = (m_V24State & ~ATCommand.V24State.V24MASK | iV24State & ATCommand.V24State.V24MASK);
                            m_Listeners.callListeners(ListenerThread.RING, (iV24State & ATCommand.V24State.RI) != 0, null);
                            break;

                        case 9: // CD_CHANGED
                            m_V24State = (m_V24State & ~ATCommand.V24State.V24MASK | iV24State & ATCommand.V24State.V24MASK);
                            m_Listeners.callListeners(ListenerThread.DCD, (iV24State & ATCommand.V24State.DCD) != 0, null);
                            break;

                        case 8: // DSR_CHANGED
                            m_V24State = (m_V24State & ~ATCommand.V24State.V24MASK | iV24State & ATCommand.V24State.V24MASK);
                            m_Listeners.callListeners(ListenerThread.DSR, (iV24State & ATCommand.V24State.DSR) != 0, null);
                            break;

                        case 3: // OPT_STAT_CHANGED
                            OptChanged(ATCommandHelper.nativeReadOpt(m_iPort));
                            break;

                        case 2: // V_24_CHANGED
                            V24Changed(iV24State);
                            break;

                        case 1: // DATA_RDY
                            HandleData();
                            break;

                        // Pending response bytes are read first, except in data mode, where they
                        // are payload. The state stays URC only while the URC text is read and
                        // dispatched, then returns to what it was.
                        case 7: // URC Data Rdy
                            if (m_State != ATCommand.ATState.DATA) {
                                ReadResponse();
                            }
                            iState = m_State;
                            m_State = ATCommand.ATState.URC;
                            m_Parser.ReadUrc();
                            m_Listeners.callListeners(ListenerThread.URC, false, m_Parser.Reset());
                            m_State = iState;
                            break;

                        // A close event ends the thread only after release has set CLOSING. The
                        // notify wakes release, which is waiting on m_Sync.
                        case 4: // CLOSE
                            switch (m_State) {
                            case ATState.CLOSING:
                                m_Sync.snotifyAll();
                                return;
                            }
                            break;
                        }
                    }
                } catch (IOException e) {
                    // An I/O error is printed, and the event loop keeps running.
                    System.out.println(e);
                }
            }
        }

        private void HandleData() {
            m_strResponse = null;

            switch (m_State) {
            // Any pending URC text is read and passed to the listeners before the command response
            // is read, so the two do not mix.
            case ATState.URC:
                m_Parser.ReadUrc();
                m_Listeners.callListeners(ListenerThread.URC, false, m_Parser.Reset());
                m_State = ATState.IDLE;
                // Fall through - no break
            case ATState.IDLE:
            case ATState.RESPONSE:
            case ATState.BREAK:
                ReadResponse();
                break;

            // In data mode the bytes are payload, so this only wakes the stream reader blocked in
            // read.
            case ATState.DATA:
                m_Sync.snotifyAll();
                break;
            }
        }

        private void ReadResponse() {
            m_strResponse = m_Parser.ReadResponse();

            if (m_strResponse != null) {
                // wake up a waiting send method
                m_Sync.snotifyAll();

                if (m_ResponseListener != null) {
                    // The response listener is used once: it is cleared after the final response
                    // is delivered.
                    new ListenerThread(m_ResponseListener, m_strResponse).start();
                    m_ResponseListener = null;
                }

                if (m_Parser.wasConnect()) {
                    m_State = ATState.DATA;
                    m_V24State |= V24State.CSD;
                    m_Listeners.callListeners(ListenerThread.CONN, true, null);
                }
            } else if (m_Parser.length() > m_current_resp_memory) {
                if (m_ResponseListener == null) {
                    // try to abort and reset the buffer
                    try {
                        AbortCommand();
                        m_is_internal_canceling = true;
                    } catch (Exception e) {
                        // give up when already canceled
                        m_Sync.snotifyAll();
                    }
                    m_Parser.Reset();
                }
            } else if (m_Parser.length() > ASYNC_MAX_RSP_LEN && m_ResponseListener != null) {
                new ListenerThread(m_ResponseListener, m_Parser.Reset()).start();
            }
        }

        /**
         * The old state is sampled before the merge, so listeners only hear about lines whose bit
         * actually changed.
         */
        private void V24Changed(int p_iV24State) {
            int iTempV24State = m_V24State;

            m_V24State = (m_V24State & ~ATCommand.V24State.V24MASK | p_iV24State & ATCommand.V24State.V24MASK);
            if ((iTempV24State & ATCommand.V24State.DSR) != (p_iV24State & ATCommand.V24State.DSR)) {
                m_Listeners.callListeners(ListenerThread.DSR, (p_iV24State & ATCommand.V24State.DSR) != 0, null);
            }
            if ((iTempV24State & ATCommand.V24State.DCD) != (p_iV24State & ATCommand.V24State.DCD)) {
                m_Listeners.callListeners(ListenerThread.DCD, (p_iV24State & ATCommand.V24State.DCD) != 0, null);
            }
            if ((iTempV24State & ATCommand.V24State.RI) != (p_iV24State & ATCommand.V24State.RI)) {
                m_Listeners.callListeners(ListenerThread.RING, (p_iV24State & ATCommand.V24State.RI) != 0, null);
            }
        }

        private void OptChanged(int p_iOptState) {
            int iTempOptState = m_V24State;

            // Only bits 8 to 15 are replaced, which include BREAK and CSD. The old value is kept
            // in iTempOptState so the CSD change can be detected afterwards.
            m_V24State = (m_V24State & ~ATCommand.V24State.OPTMASK | p_iOptState & ATCommand.V24State.OPTMASK);
            if ((iTempOptState & V24State.CSD) != (p_iOptState & V24State.CSD)) {
                if ((p_iOptState & V24State.CSD) != 0) {
                    m_V24State &= ~V24State.CSD;
                } else {
                    // When CSD drops during data mode, the reader is woken and the state becomes
                    // BREAK. The next final response then returns to IDLE and reports that the
                    // connection is closed.
                    if (ATState.DATA == m_State) {
                        // notify the parser and wakeup the Data
                        // inputstream
                        m_Parser.Reset();
                        m_Sync.snotifyAll();
                        try {
                            // tell the native code that you are not interested in binary data anymore
                            ATCommandHelper.nativeBreakData(m_iPort);
                        } catch (IOException e) {
                            // ignored
                        }
                        m_State = ATState.BREAK;
                    }
                }
            }
        }

    }

    private class InputStreamDataConnection extends InputStream {
        private byte[] m_b;

        private InputStreamDataConnection() {
            m_b = new byte[1];
        }

        public int read() {
            int len = 0;

            len = read(m_b, 0, 1);
            if (len < 0)
                return len;
            // Returns the byte as a value from 0 to 255, or a negative result at the end of data.
            if (m_b[0] >= 0)
                return m_b[0] & 0x7F;
            else
                return (m_b[0] & 0x7F) + 0x80;
        }

        public int read(byte[] b) {
            int len = read(b, 0, b.length);
            return len;
        }

        /**
         * This blocks under m_Sync until bytes arrive. It returns -1 once data mode has ended. The
         * IOException is thrown without being declared.
         */
        public int read(byte[] b, int off, int len) {
            int rc;
            synchronized (m_Sync) {
                if (m_State != ATState.DATA) {
                    throw sneakyThrow(new IOException("ATCommand class instance is not in transparent data mode"));
                }

                // read until data is available or the data mode has ended
                while ((rc = ATCommandHelper.nativeReadBytes(m_iPort, b, off, len)) <= 0) {
                    // wait until the event thread signals new data
                    try {
                        m_Sync.swait();
                    } catch (InterruptedException e) {
                        // wait was interrupted, re-loop to check
                        // whether it was a getdata Event or not
                    }
                    if ((rc <= 0) && (m_State != ATState.DATA)) {
                        return -1; // connection broken
                    }
                }
            }

            return rc;
        }

        /**
         * Skips byte by byte and stops at the end of data. It returns the count actually skipped,
         * and 0 when n is 0 or less.
         */
        public long skip(long n) {
            synchronized (m_Sync) {
                long remaining = n;
                while (remaining > 0) {
                    if (read() < 0)
                        break;
                    --remaining;
                }
                return (n - remaining);
            }
        }

        public int available() {
            synchronized (m_Sync) {
                if (m_State != ATState.DATA) {
                    throw sneakyThrow(new IOException("ATCommand class instance is not in transparent data mode"));
                }
                return (ATCommandHelper.nativeAvailableBytes(m_iPort));
            }
        }
    }

    private class OutputStreamDataConnection extends OutputStream {
        private byte[] m_b;

        private OutputStreamDataConnection() {
            m_b = new byte[1];
        }

        public void write(int b) {
            m_b[0] = (byte) b;
            write(m_b, 0, 1);
        }

        public void write(byte[] b) {
            if (b == null) {
                throw new NullPointerException();
            }
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) {
            // throw exceptions immediately
            if (b == null) {
                throw new NullPointerException();
            }
            // The last test catches an int overflow of off plus len.
            if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (m_State != ATState.DATA) {
                throw sneakyThrow(new IOException("ATCommand class instance is not in transparent data mode"));
            }

            if (len > 0) {
                try {
                    ATCommandHelper.nativeSendBytes(m_iPort, b, off, len);
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }

        /**
         * Each write is passed to the native send immediately, so there is nothing to flush.
         */
        public void flush() {
            // data is written immediately
        }
    }

    private static class ATState {
        public static final int IDLE = 0;

        public static final int RESPONSE = 1;

        public static final int URC = 2;

        public static final int DATA = 3;

        public static final int BREAK = 4;

        public static final int CLOSING = 5;
    }

    /**
     * The low byte holds the serial line bits read from the port. Bits 8 to 15 hold the option
     * bits, including CSD.
     */
    private static class V24State {
        public static final int CTS = 1;

        public static final int DSR = 16;

        public static final int DCD = 64;

        public static final int RI = 128;

        public static final int V24MASK = 255;

        public static final int BREAK = 512;

        public static final int CSD = 16384;

        public static final int OPTMASK = 65280;
    }

    private class Sync {
        public synchronized void swait() throws java.lang.InterruptedException {
            wait();
        }

        public synchronized void swait(long p_lTimeoutMillis) throws java.lang.InterruptedException {
            wait(p_lTimeoutMillis);
        }

        public synchronized void snotifyAll() {
            notifyAll();
        }
    }

    private String[] strPointlessPhysicalSerialATs = { "AT\\Q", "AT+IPR", "AT+ICF" };

    /**
     * Object used for synchronizing access to the event handling methods.
     */
    private Sync m_Sync = new Sync();

    private boolean m_is_internal_canceling = false;

    private long m_current_resp_memory = DEFAULT_RSP_LEN;

    /**
     * Constructor for the AT class. The constructor initializes basically the
     * AT interface. On successful return of the constructor AT commands may be
     * sent.
     * 
     * @throws IllegalStateException
     *             if there exists no free AT interpreter instance
     * @throws ATCommandFailedException
     *             if something went wrong during initializing the AT interface.
     */
    public ATCommand(boolean log) throws ATCommandFailedException {
        m_iPort = ATCommandHelper.nativeOpenATCommand(log);

        // -5 means no free instance, and any other negative value is a failure.
        if (m_iPort == -5) {
            // there exists no free AT interpreter instance
            throw new IllegalStateException("No free AT interpreter instance");
        } else if (m_iPort < 0) {
            throw sneakyThrow(new ATCommandFailedException());
        }

        // start event thread and wait until running
        synchronized (m_EventThread) {
            // The thread is started inside its own monitor, so its notifyAll cannot come before
            // this wait. If the wait is interrupted, the constructor may return before the thread
            // is running.
            m_EventThread.start();
            try {
                m_EventThread.wait();
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    public ATCommand(boolean log, long current_resp_memory) throws ATCommandFailedException {
        this(log);
        // The value is clamped between DEFAULT_RSP_LEN and MAXIMUM_RSP_LEN. For example, 1000
        // gives 61440, 100000 stays 100000, and 2000000 gives 1048576.
        if (current_resp_memory < DEFAULT_RSP_LEN)
            m_current_resp_memory = DEFAULT_RSP_LEN;
        else if (current_resp_memory < MAXIMUM_RSP_LEN)
            m_current_resp_memory = current_resp_memory;
        else
            m_current_resp_memory = MAXIMUM_RSP_LEN;
    }

    /**
     * Constructor for the ATCommand class. Only the first flag is used, the
     * other flags are ignored.
     * 
     * @throws IllegalStateException
     *             if there exists no free AT interpreter instance
     * @throws ATCommandFailedException
     *             if something went wrong during initializing the AT interface.
     */
    public ATCommand(boolean log, boolean notUsed1, boolean notUsed2, boolean notUsed3, boolean notUsed4, boolean notUsed5) throws ATCommandFailedException {
        this(log);
    }

    /**
     * Destroys the currently running ATCommand instance. Cancels any running AT
     * command, stops any open data connections and frees the internal
     * interruption interface. On return the class instance may not be used
     * any more.
     */
    public synchronized void release() throws IOException {
        // Shutdown order: listeners are removed so nothing fires, any command is cancelled and
        // pending data drained, and then the event thread is woken through nativeNotifyCom. It is
        // waited for before the port is closed. m_iPort ends as -2 even if the port was never
        // opened.
        byte tmpResponseDroppingBuffer[] = new byte[100];

        synchronized (m_Sync) {
            m_Listeners.clear();

            if (m_iPort >= 0) {
                // cancel the command
                try {
                    cancelCommand();
                } catch (Exception e) {
                    // ignore exception
                }

                // The loop drains the number of bytes available at the start, none when none are
                // available. It blocks on swait while a read returns nothing.
                if (m_State == ATState.DATA) {
                    int iBytesToRead = ATCommandHelper.nativeAvailableBytes(m_iPort);
                    int iReadBytes;

                    while (iBytesToRead > 0) {
                        if ((iReadBytes = ATCommandHelper.nativeReadBytes(m_iPort, tmpResponseDroppingBuffer, 0, tmpResponseDroppingBuffer.length)) <= 0) {
                            try {
                                m_Sync.swait();
                            } catch (InterruptedException e) {
                                ;
                            }
                        } else {
                            iBytesToRead -= iReadBytes;
                        }

                    }
                }

                // close the event thread
                m_State = ATState.CLOSING;
                m_Sync.snotifyAll();
                ATCommandHelper.nativeNotifyCom(m_iPort);
                try {
                    m_Sync.swait(); // wait until the event thread has seen the close event
                    m_EventThread.join();
                } catch (InterruptedException e) {
                    ;
                }

                ATCommandHelper.nativeCloseATCommand(m_iPort);
            }
            m_iPort = -2; // indicate object is released
        }
    }

    /**
     * Request that an AT command be sent to the AT interpreter. This method does
     * not return until a response has been received from the AT interpreter or
     * an exception has been thrown.
     * 
     * @param p_strCommand
     *            A command which contains one AT command plus its arguments, if
     *            any.
     * 
     * @return A String which contains the AT response to the sent AT command.
     * 
     * @throws IllegalStateException
     *             if an AT command is currently running
     * @throws IllegalArgumentException
     *             if p_strCommand equals null, p_strCommand is empty or
     *             p_strCommand is too long.
     * @throws ATCommandFailedException
     *             if the response grew too long and the command was aborted.
     */
    public synchronized String send(String p_strCommand) throws ATCommandFailedException {
        // The lock on m_Sync is held from the asynchronous send until swait releases it. The event
        // thread needs m_Sync to process the reply, so it cannot signal before this thread is
        // waiting. The method returns whatever m_strResponse holds when it is woken.
        synchronized (m_Sync) {
            send(p_strCommand, null);
            try {
                m_Sync.swait();
                // The event thread sets this flag after aborting a response that grew past
                // m_current_resp_memory.
                if (m_is_internal_canceling) {
                    m_is_internal_canceling = false;
                    throw new ATCommandFailedException("AT command too long");
                }
            } catch (InterruptedException e) {
                ;
            }
            return (m_strResponse);
        }
    }

    public String removeCharacter(String s, char c) {
        StringBuffer buf = new StringBuffer();
        int l = s.length();
        char d;

        for (int i = 0; i < l; i++)
            if ((d = s.charAt(i)) != c)
                buf.append(d);

        return buf.toString();
    }

    /**
     * Request that an AT command be sent to the AT interpreter. The method
     * returns without waiting for the response.
     * <p>
     * The response to the AT command will be passed to the
     * <code>ATResponse()</code> method of the given
     * <code>ATCommandResponseListener</code>, if it is not null.
     * 
     * @param p_strCommand
     *            An AT command which contains one AT command plus its
     *            arguments, if any.
     * @param p_ResponseListener
     *            A listener for the AT command response.
     * 
     * @throws IllegalArgumentException
     *             if p_strCommand equals null, p_strCommand is empty or
     *             p_strCommand is too long.
     */
    public synchronized void send(String p_strCommand, ATCommandResponseListener p_ResponseListener) {
        synchronized (m_Sync) {
            if (p_strCommand == null) {
                throw new IllegalArgumentException("Null object passed");
            }

            // The trim check also rejects commands made only of whitespace.
            if (p_strCommand.length() == 0 || p_strCommand.trim().equalsIgnoreCase("")) {
                throw new IllegalArgumentException("Empty command passed");
            }
            if (p_strCommand.length() > MAX_CMD_LEN) {
                throw new IllegalArgumentException("AT command too long");
            }

            // Spaces are removed unless the last matched pattern was CONNECT, the "> " prompt or
            // ^SISW. In those cases the text is sent as it is.
            if (!m_Parser.isReadyInputData()) {
                // spaces are kept only while the parser waits for input data
                p_strCommand = removeCharacter(p_strCommand, ' ');
            }

            // Only IDLE and URC allow a new command.
            switch (m_State) {
            case ATState.RESPONSE:
                throw new IllegalStateException("There is already an AT command running");
            case ATState.DATA:
            case ATState.BREAK:
                throw new IllegalStateException("ATCommand instance is in transparent data mode");
            case ATState.CLOSING:
                throw new IllegalStateException("ATCommand instance has been released");
            default:
            }

            // The command is split after each carriage return, and each part is checked and sent
            // on its own. For example, "AT\rATI" sends "AT\r" and then "ATI". If a later part
            // fails the check, the earlier parts have already been sent.
            while (!p_strCommand.equals("")) {
                String strCommand;

                int iDelimiter = p_strCommand.indexOf(0x0D);

                if (iDelimiter != -1) {
                    strCommand = p_strCommand.substring(0, iDelimiter + 1);
                    p_strCommand = p_strCommand.substring(iDelimiter + 1);
                } else {
                    strCommand = p_strCommand;
                    p_strCommand = "";
                }

                // Check for pointless physical Serial AT-Commands
                for (int i = 0; i < strPointlessPhysicalSerialATs.length; i++) {
                    // A match anywhere in the upper-cased part is rejected, so "at+ipr=115200"
                    // throws.
                    if (strCommand.toUpperCase().indexOf(strPointlessPhysicalSerialATs[i]) != -1) {
                        throw new IllegalArgumentException(strCommand + " referring to a physical serial interface regard as "
                                + "pointless and not allowed AT command.");
                    }
                }

                byte bytes[] = null;
                try {
                    // If US-ASCII is not available, the platform default encoding is used instead.
                    bytes = strCommand.getBytes(ENCODING);
                } catch (UnsupportedEncodingException e) {
                    bytes = strCommand.getBytes();
                }

                try {
                    m_ResponseListener = p_ResponseListener; // can be null
                    // The state is set before the native send so the event thread treats the reply
                    // as a response. On failure, the listener and state are reset.
                    m_State = ATState.RESPONSE;

                    ATCommandHelper.nativeSendBytes(m_iPort, bytes, 0, bytes.length);
                } catch (IOException e) {
                    m_ResponseListener = null;
                    m_State = ATState.IDLE;
                    throw sneakyThrow(new ATCommandFailedException());
                }
            }
        }
    }

    /**
     * This method cancels any running AT command.
     * 
     * <p>
     * 
     * @throws IllegalStateException
     *             if no AT command is running or the class instance is in
     *             transparent data mode.
     * @throws ATCommandFailedException
     *             if something went wrong cancelling the command.
     */
    public void cancelCommand() throws ATCommandFailedException {
        // Cancelling is only possible while a command is running. The abort is sent again every
        // 150 ms until the event thread matches a final response and sets IDLE. Any exception
        // forces IDLE, wakes waiters and reports failure.
        synchronized (m_Sync) {
            switch (m_State) {
            case ATState.URC:
            case ATState.IDLE:
                throw new IllegalStateException("There is currently no AT command running");
            case ATState.DATA:
            case ATState.BREAK:
                throw new IllegalStateException("ATCommand instance is in transparent data mode");
            case ATState.CLOSING:
                throw new IllegalStateException("ATCommand instance has been released");
            default:
            }

            // swait releases m_Sync during the loop, so this flag keeps a second caller out.
            if (m_is_canceling)
                throw new IllegalStateException("AT command is currently canceling");

            m_is_canceling = true;

            // wait until the current command has finished
            try {
                while (m_State != ATState.IDLE) {
                    AbortCommand();

                    m_Sync.swait(150);
                }
            } catch (Exception e) {
                m_State = ATState.IDLE;
                m_is_canceling = false;
                m_Sync.snotifyAll();

                throw new ATCommandFailedException();
            }

            m_is_canceling = false;
        }
    }

    /**
     * Sets the state of the DTR pin.
     * 
     * @param p_bOn
     *            State of the DTR pin.
     */
    public synchronized void setDTR(boolean p_bOn) {
        synchronized (m_Sync) {
            ATCommandHelper.nativeSetDtrHW(m_iPort, p_bOn);
        }
    }

    /**
     * Queries the state of the RING pin.
     * 
     * @return true if the RING pin is active
     */
    public synchronized boolean getRING() {
        synchronized (m_Sync) {
            return (m_V24State & V24State.RI) != 0;
        }
    }

    /**
     * Queries the state of the DCD pin.
     * 
     * @return true if the DCD pin is active
     */
    public synchronized boolean getDCD() {
        synchronized (m_Sync) {
            return (m_V24State & V24State.DCD) != 0;
        }
    }

    /**
     * Queries the state of the DSR pin.
     * 
     * @return true if the DSR pin is active
     */
    public synchronized boolean getDSR() {
        synchronized (m_Sync) {
            return (m_V24State & V24State.DSR) != 0;
        }
    }

    /**
     * Queries the connection status. If a connection has been established, the
     * application can read or write data at the data streams. A connection is
     * established when a previous AT command has caused a CONNECT string as
     * response.
     * 
     * @return true if there is a connection
     */
    public synchronized boolean getCONN() {
        // BREAK still counts as connected until the final response arrives.
        synchronized (m_Sync) {
            switch (m_State) {
            case ATState.DATA:
            case ATState.BREAK:
                return true;
            }
            return false;
        }
    }

    /**
     * Queries whether CSD is supported.
     * 
     * @return True if CSD is supported, false otherwise.
     */
    public boolean csdSupported() {
        // Any exception from the native query is reported as false.
        try {
            return ATCommandHelper.nativeGetCSDSupport(m_iPort);
        } catch (Exception e) {
        }
        return false;
    }

    private final class ListenerThread extends OrderedThread {
        public static final int RING = 0;

        public static final int DSR = 1;

        public static final int DCD = 2;

        public static final int CONN = 3;

        public static final int URC = 4;

        private ATCommandResponseListener m_ResponseListener = null;

        private ATCommandListener m_EventListener = null;

        private int m_iEventType;

        private boolean m_fState;

        private String m_strUrcRsp;

        public ListenerThread(ATCommandResponseListener p_ResponseListener, String p_strUrcRsp) {
            super();
            m_EventListener = null;
            m_ResponseListener = p_ResponseListener;
            m_strUrcRsp = p_strUrcRsp;
        }

        public ListenerThread(ATCommandListener p_EventListener, int p_iEventType, boolean p_fState, String p_strUrcRsp) {
            super();
            m_EventListener = p_EventListener;
            m_ResponseListener = null;
            m_iEventType = p_iEventType;
            m_fState = p_fState;
            m_strUrcRsp = p_strUrcRsp;
        }

        public void OrderedRun() {
            if (m_ResponseListener != null) {
                m_ResponseListener.ATResponse(m_strUrcRsp);
            } else if (m_EventListener != null) {
                switch (m_iEventType) {
                case RING:
                    m_EventListener.RINGChanged(m_fState);
                    break;

                case DSR:
                    m_EventListener.DSRChanged(m_fState);
                    break;

                case DCD:
                    m_EventListener.DCDChanged(m_fState);
                    break;

                case CONN:
                    m_EventListener.CONNChanged(m_fState);
                    break;

                case URC:
                    // Empty or null URC text is not delivered.
                    if (m_strUrcRsp != null && m_strUrcRsp.length() > 0) {
                        m_EventListener.ATEvent(m_strUrcRsp);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each instance takes a ticket number when it is constructed, and run waits until every
     * earlier ticket has finished. Callbacks therefore run one at a time, in creation order, even
     * though the threads start independently. The counter advances once OrderedRun ends, also when
     * a listener throws.
     */
    private abstract class OrderedThread extends Thread {
        private int m_iExecuteSlot;

        public OrderedThread() {
            synchronized (m_oSyncListeners) {
                m_iExecuteSlot = m_iRegisteredListeners++;
            }
        }

        public abstract void OrderedRun();

        public void run() {
            synchronized (m_oSyncListeners) {
                try {
                    // An interrupt ends the wait early, and this callback then runs without
                    // waiting for its turn.
                    while (m_iExecutedListeners != m_iExecuteSlot) {
                        m_oSyncListeners.wait();
                    }
                } catch (InterruptedException e) {
                    ;
                }
            }

            try {
                OrderedRun();
            } finally {
                synchronized (m_oSyncListeners) {
                    m_iExecutedListeners++;
                    m_oSyncListeners.notifyAll();
                }
            }
        }
    }

    /**
     * The table is keyed by the listener itself, so adding the same listener twice registers it
     * once. Hashtable enumeration order is not defined.
     */
    private class Listeners {
        private Hashtable m_listenerTable;

        private Listeners() {
            m_listenerTable = new Hashtable(10);
        }

        public synchronized void addListener(ATCommandListener l) {
            m_listenerTable.put(l, l);
        }

        public synchronized void removeListener(ATCommandListener l) {
            m_listenerTable.remove(l);
        }

        public synchronized void clear() {
            m_listenerTable.clear();
        }

        public synchronized void callListeners(int p_iEventType, boolean p_fState, String p_strUrcRsp) {
            Enumeration listeners = m_listenerTable.elements();

            while (listeners.hasMoreElements()) {
                new ListenerThread((ATCommandListener) listeners.nextElement(), p_iEventType, p_fState, p_strUrcRsp).start();
            }
        }
    }

    private class Parser {
        private final static int RSP_UNKNOWN = -1;

        private StringBuffer m_strCurrent;

        private byte m_Data[];

        private final RE m_RspPatterns[];

        private int m_iFoundIndex;

        private Parser() {
            m_strCurrent = new StringBuffer(BUFFER_SIZE);
            m_Data = new byte[BUFFER_SIZE];
            m_iFoundIndex = RSP_UNKNOWN;

            // The array positions matter: index 0 is checked by wasConnect, and 4 and 5 by
            // isReadyInputData.
            m_RspPatterns = new RE[6];
            m_RspPatterns[0] = new RE("(\r\n)+CONNECT( \\d+((/\\D+)*))*(\r\n)+");
            m_RspPatterns[1] = new RE("(\r\n)+(OK|ERROR|ABORTED)(\r\n)+");
            m_RspPatterns[2] = new RE("(\r\n)+(BUSY|NO DIALTONE|NO CARRIER|NO ANSWER)(\r\n)+");
            m_RspPatterns[3] = new RE("(\r\n)+\\+CM(E|S) ERROR: .+(\r\n)+");
            m_RspPatterns[4] = new RE("(\r\n)+> $");

            m_RspPatterns[5] = new RE("(\r\n)\\^SISW: [0-9,]+(\r\n)+");
        }

        public String Reset() {
            String strReset = m_strCurrent.toString();

            m_strCurrent.setLength(0);
            m_iFoundIndex = RSP_UNKNOWN;

            return strReset;
        }

        public int length() {
            return m_strCurrent.length();
        }

        public boolean wasConnect() {
            if (m_iFoundIndex == 0) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isReadyInputData() {
            if (m_iFoundIndex == 0 || m_iFoundIndex == 4 || m_iFoundIndex == 5) {
                return true;
            } else {
                return false;
            }
        }

        public void ReadUrc() {
            ReadData(true);
        }

        public String ReadResponse() {
            ReadData(false);
            return MatchCurrentData(m_RspPatterns);
        }

        private void ReadData(boolean p_fUrc) {
            int iBytesRead;

            try {
                // A full 1024-byte read means more data may be pending, so reading continues. An
                // IOException stops the loop and keeps the text read so far.
                do {
                    if (p_fUrc) {
                        iBytesRead = ATCommandHelper.nativeReadUrc(m_iPort, m_Data, 0, m_Data.length);
                    } else {
                        iBytesRead = ATCommandHelper.nativeReadBytes(m_iPort, m_Data, 0, m_Data.length);
                    }
                    if (iBytesRead > 0) {
                        try {
                            m_strCurrent.append(new String(m_Data, 0, iBytesRead, ENCODING));
                        } catch (UnsupportedEncodingException e) {
                            m_strCurrent.append(new String(m_Data, 0, iBytesRead));
                        }
                    }
                } while (iBytesRead >= m_Data.length);
            } catch (IOException e) { // ignored
            }
        }

        /**
         * Patterns are tried in array order and the first match wins. A match clears the buffer,
         * returns all the accumulated text and sets IDLE. A match during BREAK also tells
         * listeners that the connection is down.
         */
        private String MatchCurrentData(RE p_Patterns[]) {
            // The index is reset on every call, so wasConnect and isReadyInputData only reflect
            // the latest match.
            m_iFoundIndex = RSP_UNKNOWN;
            if (m_strCurrent.length() > 0) {
                String strCurrent = m_strCurrent.toString();

                for (int i = 0; i < p_Patterns.length; i++) {
                    if (p_Patterns[i].match(strCurrent)) {
                        m_iFoundIndex = i;
                        m_strCurrent.setLength(0);
                        if (ATState.BREAK == m_State) {
                            m_Listeners.callListeners(ListenerThread.CONN, false, null);
                        }
                        m_State = ATState.IDLE;
                        return strCurrent;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Adds a <code>ATCommandListener</code> to the registered listeners of
     * this class. That is notifications are sent to any such listener upon
     * call of the methods in the <code>ATCommandListener</code> interface.
     * 
     * @param p_comListener
     *            Reference to the object which implements
     *            <code>ATCommandListener</code>.
     */
    public void addListener(ATCommandListener p_comListener) {
        m_Listeners.addListener(p_comListener);
    }

    /**
     * Removes a <code>ATCommandListener</code> out of the list of
     * registered listeners of this class.
     * 
     * @param p_comListener
     *            Reference to the object which implements
     *            <code>ATCommandListener</code>.
     */
    public void removeListener(ATCommandListener p_comListener) {
        m_Listeners.removeListener(p_comListener);
    }

    /**
     * Requests a connected device to close the current connection.
     * 
     * @return A String which contains the response from AT interpreter after
     *         connection has been broken.
     * 
     * @throws IOException
     *             if the class instance is not in transparent data mode.
     */
    public synchronized String breakConnection() {
        // BREAK is set before the native break, so a blocked reader wakes and returns -1. The
        // method then waits for the final response and returns it.
        synchronized (m_Sync) {
            if (m_State != ATState.DATA) {
                throw sneakyThrow(new IOException("ATCommand instance is not in transparent data mode"));
            }

            m_State = ATState.BREAK;
            m_Parser.Reset();

            // wake up a possibly waiting reader
            m_Sync.snotifyAll();

            try {
                ATCommandHelper.nativeBreakData(m_iPort);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            try {
                m_Sync.swait();
            } catch (InterruptedException e) {
                ;
            }
            return m_strResponse;
        }
    }

    /**
     * Get a <code>OutputStream</code> to write data for a data connection.
     * The stream can only be used in transparent data mode, i.e. after an AT
     * command has caused a CONNECT response.
     * 
     * @return <code>OutputStream</code> where to write data.
     */
    public OutputStream getDataOutputStream() {
        return m_DataOut;
    }

    /**
     * Get a <code>InputStream</code> to read data from a data connection.
     * The stream can only be used in transparent data mode, i.e. after an AT
     * command has caused a CONNECT response.
     * 
     * @return <code>InputStream</code> from where to read data.
     */
    public InputStream getDataInputStream() {
        return m_DataIn;
    }

    /**
     * Returns this instance.
     * 
     * @return This <code>ATCommand</code> object.
     */
    private ATCommand GetInstance() {
        return this;
    }

    /**
     * A failed send is ignored. cancelCommand relies on its timed loop instead.
     */
    private void AbortCommand() {
        try {
            ATCommandHelper.nativeSendBytes(m_iPort, ABORT_COMMAND, 0, ABORT_COMMAND.length);
        } catch (IOException e) {
            // ignored
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked exception escapes without being declared. The
        // return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
