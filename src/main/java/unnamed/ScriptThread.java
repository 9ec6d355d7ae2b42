/*
 * Runs the configuration script. It builds the action list, then reads the configuration file once
 * per action in list order, so all DEBUG lines run before any DEBUGINTERNAL line, and so on down
 * the list. After the last pass it asks each action whether a reboot is needed, sends a module
 * reset if one is, and destroys the midlet. releaseResources, called from the midlet's destroyApp,
 * runs each action's cleanup and closes the file.
 */
package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;
import com.welrotec.custJRC.MainMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ScriptThread extends Thread {
  private ATCommand at;
  private MainMidlet midlet;
  private ConfigReader cfgReader;

  private Vector actions = new Vector();

  public ScriptThread(ATCommand atCommand, MainMidlet m) {
    midlet = m;
    at = atCommand;
    cfgReader = new ConfigReader();
  }

  /**
   * Calls reportRebootNeeded on every action without stopping at the first true, so each action
   * logs its own notice.
   */
  private boolean anyRequiresReboot() {
    Enumeration elements = actions.elements();
    boolean returnVal = false;
    while (elements.hasMoreElements()) {
        if (((CommandAction) elements.nextElement()).reportRebootNeeded() == true) {
            returnVal = true;
        }        
    }
    return returnVal;
  }
  
  public final void run() {
    // The order of addition fixes the pass order: debug logging switches on first, then internal
    // logging, before the remaining actions run.
    DebugAction debugAction = new DebugAction(at);
    actions.addElement(debugAction);
    InternalDebugAction internaldebugAction = new InternalDebugAction(at);
    actions.addElement(internaldebugAction);    
    WaitForSecAction waitForSecAction = new WaitForSecAction(at);
    actions.addElement(waitForSecAction);
    WaitForUrcAction waitForUrcAction = new WaitForUrcAction(at);
    actions.addElement(waitForUrcAction);
    OnceAction onceAction = new OnceAction(at);
    actions.addElement(onceAction);
    UpdatedAction updatedAction = new UpdatedAction(at);
    actions.addElement(updatedAction);
    StartupAction startupAction = new StartupAction(at);
    actions.addElement(startupAction);
    Enumeration elements = actions.elements();
    try {
      cfgReader.file = (FileConnection) Connector.open("file:///a:/ATonSYSSTART.cfg", Connector.READ);
      if (!cfgReader.file.exists()) {
        System.out.println("File: file:///a:/ATonSYSSTART.cfg does not exist");
        // Closed and cleared before throwing, and the catch below then destroys the midlet without
        // running any action.
        cfgReader.close();
        cfgReader.file = null;
        throw new IOException("FILE: file:///a:/ATonSYSSTART.cfg does not exist");
      }     
      // Each action gets a full pass over the file, and its prepare hook runs before the next
      // action's pass.
      while (elements.hasMoreElements()) {
          CommandAction ca = (CommandAction) elements.nextElement();
          cfgReader.processConfig(ca);
          ca.prepare();
      }
      Log.log("Parsing configuration ATonSYSSTART.cfg file complete", this.getClass());
      cfgReader.close();
      // The reset is sent only here, after the file is closed, so every pass finishes before the
      // module restarts. Send failures are only logged, and destruction still follows.
      if (this.anyRequiresReboot()) {
        Log.log("At least one action requires reboot, using At+CFUN=1,1 now.", this.getClass());   
          try {
            this.at.send("AT+CFUN=1,1\r");            
          } catch (IllegalStateException ise) {
            Log.logError(ise);                  
          } catch (IllegalArgumentException iae) {     
            Log.logError(iae);              
          } catch (ATCommandFailedException acf) {      
            Log.logError(acf);    
          }
        }
      midlet.destroyApp(true);
    } 
    catch (IOException ioe) { 
      Log.logError(ioe);
      try {
        midlet.destroyApp(true);
      } catch (MIDletStateChangeException e) {
        Log.logError(e);
      }
    } 
    catch (MIDletStateChangeException mie) {
      Log.logError(mie);
    }
  }

  /**
   * Release allocated resources
   */
  public static void releaseResources(ScriptThread scriptThread) {
    // Also reached when the thread never ran or the file was never opened. In those cases the
    // action list is empty and close throws NullPointerException, which is logged.
    Enumeration elements = scriptThread.actions.elements();
    if (elements != null) {
      while (elements.hasMoreElements()) {
        CommandAction ca = (CommandAction) elements.nextElement();
        ca.cleanup();
      }
      try {
        scriptThread.cfgReader.close();
      } catch (NullPointerException npe) {
        // the file is null when the configuration file was not opened
        Log.logError(npe);
      } catch (IOException ioe) {
        Log.logError(ioe);
      }
    }
  }
}
