package unnamed;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandFailedException;

/**
 * Base for script actions. matches picks config entries and execute handles them. processCommand
 * applies one command line and sets rebootRequired when a setting only takes effect after restart.
 */
public abstract class CommandAction {
  ATCommand atCommand;
  protected boolean rebootRequired = false;
  
  public CommandAction(ATCommand atCommand) {
    this.atCommand = atCommand;
  }
  
  public abstract boolean matches(ConfigEntry entry);
  
  public abstract void execute(ConfigEntry entry);
  
  private static void pause() {
    try {
      // Short delay after each send, before the next command or log line.
      Thread.sleep(100);
    } catch (InterruptedException e) {
      Log.logError(e);
    }
  }
  
  /**
   * Process the ATCommand and prepare the command to send.
   * @return the number of errors, 1000 on a configuration error
   * @throws ATCommandFailedException 
   */
  public final int processCommand(String command, String matchExpression, String conditionalCommand) throws ATCommandFailedException {
    // Counts commands whose response lacked OK. The values 1 and 1000 are returned as is for
    // action and configuration errors.
    int errorOccured = 0;
    String answer = null;
   
    // check if the new BLOB dump is required
    if (command.toUpperCase().indexOf("UTADUMP?") != -1) {
      new NvmCalDump(command);
      return errorOccured;
    } 
    
    // check if the call is data centric
    if (command.toUpperCase().indexOf("DATACENTRIC") != -1) {
      
    // Writes 1 to two bytes of the non-volatile block. A failed write or any exception counts as
    // one error and skips the remaining write.
    try {
      NvBlockAccess blockAccess = new NvBlockAccess(805961728);
      if (blockAccess.writeByte(7016, 1) != 0 || blockAccess.writeByte(7017, 1) != 0) {
        return 1;
      }
    } catch (Exception e) {
      return 1;
    }
    
    return errorOccured;
    } 
 
    // detect AT+CFUN command only as String     
    if (command.equalsIgnoreCase("AT+CFUN=1,1")) {
      Log.log("AT+CFUN=1,1 command has been detected.", this.getClass());
      rebootRequired = true;
      Log.log("Scheduling for software reset at script end with AT+CFUN=1,1", this.getClass());
      return errorOccured;      
    }

    // detect AT+IPR command as String, build IPR object     
    if (command.toUpperCase().indexOf("AT+IPR") != -1) {
        Log.log("AT+IPR command has been detected.", this.getClass());
        BaudRateCommand baudRateCommand = new BaudRateCommand(command, matchExpression);
        int iprError = baudRateCommand.setBaudRate();
        if (baudRateCommand.isApplied()) {
            rebootRequired = true;
        }
        Log.log("IPR changing status: " + rebootRequired, this.getClass());
        if (iprError != 0) {
            errorOccured++;
        }
        return errorOccured;
    }
    
    // detect ATE command as String, build ATE object     
    if (command.toUpperCase().startsWith("ATE")) {
      // isApplied decides the restart flag. ActionException yields 1 and ConfigException yields
      // 1000, the documented configuration error value.
      try {
        EchoCommand echoCommand = new EchoCommand(command);
        if (echoCommand.isApplied()) {
            rebootRequired = true;
        }
        return errorOccured;
      }
      catch (ActionException e) {
          Log.log(e.getDetail(), this.getClass());
          errorOccured = 1;
          return errorOccured;
      }
      catch (ConfigException e) {
          Log.log(e.getText(), this.getClass());
          errorOccured = 1000;
          return errorOccured;
      }      
    }    
       
    // detect AT\Q command as String, build FlowControl  object     
    if (command.toUpperCase().indexOf("AT\\Q") != -1) {
      try {
          FlowControlCommand flowControlCommand = new FlowControlCommand(command);
          if (flowControlCommand.isApplied()) {
              rebootRequired = true;
          }
          return errorOccured;
      }
      catch (ActionException e) {
          Log.log(e.getDetail(), this.getClass());
          errorOccured = 1;
          return errorOccured;
        }
        catch (ConfigException e) {
            Log.log(e.getText(), this.getClass());
            errorOccured = 1000;
            return errorOccured;
        }      
    }      
    
    // detect AT+CMGF command as String, build SMS Text format Command  object     
    if (command.toUpperCase().indexOf("AT+CMGF") != -1) {
      try {
          SmsFormatCommand smsFormatCommand = new SmsFormatCommand(command);
          if (smsFormatCommand.isApplied()) {
              rebootRequired = true;
          }
          return errorOccured;
      }
      catch (ActionException e) {
          Log.log(e.getDetail(), this.getClass());
          errorOccured = 1;
          return errorOccured;
      }
      catch (ConfigException e) {
          Log.log(e.getText(), this.getClass());
          errorOccured = 1000;
          return errorOccured;
      }      
    }           
    
    // sending standard ATCommand in String       
    Log.log("Sending unconditional command: " + command, this.getClass());
    // Each command is terminated with a carriage return before sending.
    answer = atCommand.send(command + "\r");
    pause();
    Log.log("Unconditional command response: \r\n" + answer, this.getClass());
    // A response without OK counts as one error, and the conditional step below still runs.
    if (answer.indexOf("OK") == -1) {
      errorOccured++;
    }
    // The conditional command is sent only when both fields are present and the first response
    // lacks the match text, compared case-insensitively. For example, answer "+CMGF: 0 OK" with
    // match "+cmgf: 1" sends it.
    if (matchExpression != null && conditionalCommand != null) {
      String upperAnswer = answer.toUpperCase();
      String upperMatchExpression = matchExpression.toUpperCase();
      if (upperAnswer.indexOf(upperMatchExpression) == -1) {
        Log.log("Match expression not found: " + upperMatchExpression, this.getClass());
        Log.log("Sending conditional command: " + conditionalCommand, this.getClass());
        answer = atCommand.send(conditionalCommand + "\r");
        pause();
        Log.log("Conditional command response: \r\n" + answer, this.getClass());
        if (answer.indexOf("OK") == -1) {
          errorOccured++;
        }
      } 
      else {
        Log.log("Match expression found: " + upperMatchExpression, this.getClass());
        Log.log("Execution of conditional AT Command aborted", this.getClass());
      }
    }
    return errorOccured;
  }

  /**
   * Hooks for subclasses. ScriptThread calls prepare after this action's pass over the file, and
   * cleanup on release.
   */
  public void prepare() {
    /* empty */
  }
 
  public void cleanup() {
    /* empty */
  } 

  /**
   * Logs a notice when changed settings need a module restart.
   * @return whether this action requires a reboot; false here
   */
  public boolean reportRebootNeeded() {
    if (rebootRequired == true) {
      Log.log("For given choice of commands, ", this.getClass());
      Log.log("non-volatile parameters has to be changed in order to perform special setting.", this.getClass());
      Log.log("Module restart is necessary, else the changes will have no effect.", this.getClass());
      Log.log("Use ONCE type action in order to enable automatic module reboot.", this.getClass());
    }
    return false;
  }

}
