/*
 * STAND-IN for the module's AT interpreter. On the module this class is the firmware's native
 * bridge to its AT interpreter, which cannot be had here. This plain stand-in lets
 * com.galsatia.io.ATCommand run on a host: it keeps a few AT channels, answers command lines
 * from the state they set, loops data back in data mode, and reads unsolicited results (URCs)
 * from the process's standard input, one a line.
 */
package com.galsatia.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ATCommandHelper
{
    /** System property with the firmware revision that ATI, ATI1 and ATI8 report. */
    private static final String REVISION_PROPERTY = "module.revision";

    private static final int CHANNELS = 3;

    // ComEventThread's event codes
    private static final int DATA_RDY = 1;
    private static final int OPT_STAT_CHANGED = 3;
    private static final int CLOSE = 4;
    private static final int URC_RDY = 7;
    private static final int DSR_CHANGED = 8;
    private static final int CD_CHANGED = 9;
    private static final int RI_CHANGED = 10;

    // line and option bits
    private static final int DSR = 16;
    private static final int DCD = 64;
    private static final int RI = 128;
    private static final int CSD = 16384;

    private static final char ESC = 0x1B;

    private static final Channel[] channels = new Channel[CHANNELS];

    private static Thread urcReader;

    /** Values set with AT+NAME=value, kept while the program runs. */
    private static final Hashtable parameters = new Hashtable();

    private static final class Channel {
        /** Pending events, each {code, line bits at the event}. */
        private final Vector events = new Vector();
        /** Bytes from the module to the application: answers, or data in data mode. */
        private final StringBuffer out = new StringBuffer();
        /** URCs not read yet, each a StringBuffer, handed over one at a time. */
        private final Vector urcs = new Vector();
        private final StringBuffer line = new StringBuffer();
        private final boolean log;
        private int v24 = DSR;
        private int latchedV24;
        private boolean dialing;
        private boolean dataMode;

        private Channel(boolean log) {
            this.log = log;
        }

        private void event(int code) {
            events.addElement(new int[] { code, v24 });
            notifyAll();
        }

        private void answer(String text) {
            if (log) {
                System.out.println("AT< " + text.trim());
            }
            out.append(text);
            event(DATA_RDY);
        }

        private void endCall() {
            dataMode = false;
            v24 &= ~DCD;
            out.setLength(0);
            event(OPT_STAT_CHANGED);
            event(CD_CHANGED);
            farEnd(this, 100, "\r\nNO CARRIER\r\n");
        }
    }

    private ATCommandHelper() {
    }

    public static int nativeOpenATCommand(boolean log) {
        synchronized (channels) {
            if (urcReader == null) {
                urcReader = new Thread() {
                    public void run() {
                        readUrcs(System.in);
                    }
                };
                urcReader.setDaemon(true);
                urcReader.start();
            }
            for (int port = 0; port < CHANNELS; port++) {
                if (channels[port] == null) {
                    Channel ch = new Channel(log);
                    synchronized (ch) {
                        ch.event(DSR_CHANGED);
                    }
                    channels[port] = ch;
                    return port;
                }
            }
        }
        return -5; // no free AT interpreter instance
    }

    public static void nativeCloseATCommand(int port) {
        synchronized (channels) {
            channels[port] = null;
        }
    }

    public static int nativeWaitCom(int port) throws IOException {
        Channel ch = channel(port);
        synchronized (ch) {
            while (ch.events.isEmpty()) {
                try {
                    ch.wait();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            int[] event = (int[]) ch.events.elementAt(0);
            ch.events.removeElementAt(0);
            ch.latchedV24 = event[1];
            return event[0];
        }
    }

    public static void nativeNotifyCom(int port) {
        Channel ch = channel(port);
        synchronized (ch) {
            ch.event(CLOSE);
        }
    }

    public static int nativeReadBytes(int port, byte[] b, int off, int len) {
        Channel ch = channel(port);
        synchronized (ch) {
            return take(ch.out, b, off, len);
        }
    }

    public static int nativeReadUrc(int port, byte[] b, int off, int len) throws IOException {
        Channel ch = channel(port);
        synchronized (ch) {
            if (ch.urcs.isEmpty()) {
                return 0;
            }
            StringBuffer urc = (StringBuffer) ch.urcs.elementAt(0);
            int n = take(urc, b, off, len);
            if (urc.length() == 0) {
                ch.urcs.removeElementAt(0);
            }
            return n;
        }
    }

    public static int nativeAvailableBytes(int port) {
        Channel ch = channel(port);
        synchronized (ch) {
            return ch.out.length();
        }
    }

    public static void nativeSendBytes(int port, byte[] b, int off, int len) throws IOException {
        Channel ch = channel(port);
        synchronized (ch) {
            for (int i = off; i < off + len; i++) {
                char c = (char) (b[i] & 0xFF);
                if (ch.dataMode) {
                    ch.out.append(c); // the far end sends every byte back
                } else if (c == '\r') {
                    String command = ch.line.toString();
                    ch.line.setLength(0);
                    if (command.length() > 0) {
                        execute(ch, command);
                    }
                } else if (c == ESC) {
                    if (ch.dialing) {
                        ch.dialing = false;
                        ch.answer("\r\nABORTED\r\n");
                    }
                } else if (c != '\n') {
                    ch.line.append(c);
                }
            }
            if (ch.dataMode && len > 0) {
                ch.event(DATA_RDY);
            }
        }
    }

    public static void nativeBreakData(int port) throws IOException {
        Channel ch = channel(port);
        synchronized (ch) {
            if (ch.dataMode) {
                ch.endCall();
            }
        }
    }

    public static int nativeReadV24(int port) {
        Channel ch = channel(port);
        synchronized (ch) {
            return ch.latchedV24;
        }
    }

    public static int nativeReadOpt(int port) {
        Channel ch = channel(port);
        synchronized (ch) {
            return ch.dataMode ? CSD : 0;
        }
    }

    public static void nativeSetDtrHW(int port, boolean on) {
        Channel ch = channel(port);
        synchronized (ch) {
            if (!on && ch.dataMode) {
                ch.endCall();
            }
        }
    }

    public static boolean nativeGetCSDSupport(int port) {
        return true;
    }

    private static Channel channel(int port) {
        synchronized (channels) {
            return channels[port];
        }
    }

    private static int take(StringBuffer from, byte[] b, int off, int len) {
        int n = Math.min(len, from.length());
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) from.charAt(i);
        }
        from.delete(0, n);
        return n;
    }

    /** Answers one command line, as the module's AT interpreter frames it. */
    private static void execute(final Channel ch, String command) {
        if (ch.log) {
            System.out.println("AT> " + command);
        }
        String upper = command.toUpperCase();
        if (!upper.startsWith("AT")) {
            ch.answer("\r\nERROR\r\n");
            return;
        }
        String revision = System.getProperty(REVISION_PROPERTY, "01.000");
        String identity = "\r\nGalsatia\r\nAT module\r\nREVISION " + revision + "\r\n";
        if (upper.equals("ATI")) {
            ch.answer(identity + "\r\nOK\r\n");
        } else if (upper.equals("ATI1")) {
            ch.answer(identity + "A-REVISION " + revision + ".00\r\n\r\nOK\r\n");
        } else if (upper.equals("ATI8")) {
            ch.answer("\r\nFIRMWARE " + revision + "\r\n\r\nOK\r\n");
        } else if (upper.startsWith("ATD")) {
            ch.dialing = true;
            farEnd(ch, 1000, null);
        } else if (upper.startsWith("AT+") && upper.endsWith("=?")) {
            ch.answer("\r\nOK\r\n");
        } else if (upper.startsWith("AT+") && upper.endsWith("?")) {
            String name = upper.substring(3, upper.length() - 1);
            Object value = parameters.get(name);
            ch.answer("\r\n+" + name + ": " + (value == null ? "0" : value) + "\r\n\r\nOK\r\n");
        } else if (upper.startsWith("AT+") && upper.indexOf('=') != -1) {
            int eq = upper.indexOf('=');
            parameters.put(upper.substring(3, eq), command.substring(eq + 1));
            ch.answer("\r\nOK\r\n");
        } else {
            ch.answer("\r\nOK\r\n");
        }
    }

    /**
     * The far end answers after the delay: with the hang-up text given, or else with CONNECT to a
     * dial still pending, which puts the channel in data mode.
     */
    private static void farEnd(final Channel ch, final long delay, final String hangUp) {
        Thread farEnd = new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (ch) {
                    if (hangUp != null) {
                        ch.answer(hangUp);
                    } else if (ch.dialing) {
                        ch.dialing = false;
                        ch.v24 |= DCD;
                        ch.event(CD_CHANGED);
                        ch.answer("\r\nCONNECT 9600\r\n");
                        ch.dataMode = true;
                    }
                }
            }
        };
        farEnd.setDaemon(true);
        farEnd.start();
    }

    /** Hands each line of the input to every open channel in command mode as a URC. */
    private static void readUrcs(InputStream in) {
        StringBuffer urc = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\n') {
                    if (c != '\r') {
                        urc.append((char) c);
                    }
                    continue;
                }
                String text = urc.toString();
                urc.setLength(0);
                if (text.length() == 0) {
                    continue;
                }
                boolean ring = text.equals("RING");
                for (int port = 0; port < CHANNELS; port++) {
                    Channel ch = channel(port);
                    if (ch == null) {
                        continue;
                    }
                    synchronized (ch) {
                        if (ch.dataMode) {
                            continue;
                        }
                        if (ring) {
                            ch.v24 |= RI;
                            ch.event(RI_CHANGED);
                        }
                        ch.urcs.addElement(new StringBuffer("\r\n" + text + "\r\n"));
                        ch.event(URC_RDY);
                        if (ring) {
                            ch.v24 &= ~RI;
                            ch.event(RI_CHANGED);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // no more URCs
        }
    }
}
