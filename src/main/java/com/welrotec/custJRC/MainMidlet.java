/*
 * Runs the configuration script on a background thread when the platform starts the midlet, and
 * frees the script's resources and the AT command handle on destruction. startApp creates one AT
 * command object and hands it to a ScriptThread together with this midlet, and the thread calls
 * destroyApp itself once the script ends or the file is missing.
 */
package com.welrotec.custJRC;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Log;
import unnamed.ScriptThread;

/**
 * The main midlet that runs the ATonSYSSTART configuration script.
 */
public class MainMidlet extends MIDlet {

  private com.galsatia.io.ATCommand atCommand;
  private ScriptThread scriptThread;
  
  protected void pauseApp() {
    // leave empty
  }
    
  /**
   * Script resources are released before the AT handle, because the actions share that handle;
   * release errors are only logged, so notifyDestroyed is still reached.
   */
  public void destroyApp(boolean forced) throws MIDletStateChangeException {
    ScriptThread.releaseResources(scriptThread);
    Log.log("Actions destroy notified", this.getClass());
      if (atCommand != null) {
        try {
          atCommand.release(); 
          Log.log("AT Command object has been released", this.getClass());
        } catch (IllegalStateException e) {
          Log.logError(e);              
        } catch (IOException e) {
          Log.logError(e);
        }
      }
    notifyDestroyed();
  }
  
  protected void startApp() {
    // A resume after pauseApp finds the script already running.
    if (scriptThread != null) {
      return;
    }
    // register AT command object
    try {
      // If this constructor throws, scriptThread stays null, so a later startApp tries again.
      atCommand = new ATCommand(false);
      scriptThread = new ScriptThread(atCommand, this);
      scriptThread.start();
    } catch (IllegalStateException e) {
      Log.logError(e);
    } catch (ATCommandFailedException e) {
      Log.logError(e);
    }
  }
}
