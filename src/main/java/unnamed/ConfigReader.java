/*
 * Reads the configuration file line by line and splits each line at tabs into up to four fields:
 * action, unconditional command, match expression and conditional command. processConfig hands
 * every parsed entry to one action and runs the action when it matches. ScriptThread sets file
 * before the first call and closes it through close.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class ConfigReader {
  FileConnection file;

  public final void close() throws IOException {
    file.close();
  }

  /**
   * Returns null only when no bytes remain at the start. A line ends at CR or LF, and one more CR
   * or LF right after it is consumed, so CRLF, LFCR, CRCR or LFLF each count as a single break.
   * Example: "A\r\nB" gives "A", then "B", then null. On an IOException the characters read so far
   * are returned.
   */
  private static String readLine(InputStream is) {
    boolean stop = false;
    char ch;
    StringBuffer buf = new StringBuffer();
    
    try {
      if (is.available() == 0) 
        return null;
      
      while (is.available() > 0 && stop == false) {
        ch = (char) is.read();
        if (ch == '\r' || ch == '\n') {
          if (is.available() > 0) {
            is.mark(2);
            char tmpch = (char) is.read();
            if (tmpch != '\n' && tmpch != '\r') {
              // next character is not part of the line break, push it back
              is.reset();
            }
          }
          stop = true;
        } 
        else {
          buf.append(ch);
        }
      }
    } catch (IOException e) {
      Log.logError(e);
    }
   return buf.toString(); 
  }

  public final void processConfig(CommandAction action) {
    try {
      // The file is reopened for every action, so each action sees every line. The buffer gives
      // readLine the mark and reset that a FileConnection stream need not support.
      InputStream is = new BufferedInputStream(file.openInputStream());
      String line = readLine(is);
      while (line != null) {
        ConfigEntry entry = new ConfigEntry();
        // Example: "ONCE\tAT+X\tOK\tAT+Y" gives action ONCE, unconditional AT+X, match OK and
        // conditional AT+Y. With only three fields the last becomes the match expression and the
        // conditional command stays null.
        int i = line.indexOf('\t');
        if (i == -1) {
          entry.action = line;
        } 
        else {
          entry.action = line.substring(0, i);
          int j = line.indexOf('\t', i + 1);
          if (j != -1) {
            entry.unconditionalCommand = line.substring(i + 1, j);
            int k = line.indexOf('\t', j + 1);
            if (k != -1) {
              entry.matchExpression = line.substring(j + 1, k);
              entry.conditionalCommand = line.substring(k + 1);
            } 
            else if (line.substring(j + 1) != null) {
              entry.matchExpression = line.substring(j + 1);
            }
          } else {
            entry.unconditionalCommand = line.substring(i + 1);
          }
        }
        if (action.matches(entry) == true) {
          Log.log("Parsed: action:                " + entry.action, this.getClass());
          Log.log("Parsed: unconditional command: " + entry.unconditionalCommand, this.getClass());
          Log.log("Parsed: match expression:      " + entry.matchExpression, this.getClass());
          Log.log("Parsed: conditional command:   " + entry.conditionalCommand, this.getClass());
          action.execute(entry);
        }
        line = readLine(is);
      }
      is.close();
    } catch (IOException e) {
      Log.logError(e);
    }
  }
}
