package unnamed;

import com.galsatia.io.ATCommand;

public final class DebugAction extends CommandAction {
  
  public DebugAction(ATCommand atCommand) {
    super(atCommand); 
  } 

  public final boolean matches(ConfigEntry entry) {
    return entry.action.equalsIgnoreCase("DEBUG");
  }
  
  /**
   * Logging through Log stays silent until enable. ScriptThread runs this action's pass first, so
   * later passes are logged.
   */
  public final void execute(ConfigEntry entry) {
      Log.enable();
      Log.log("-----------------------------------------------------------------------------", this.getClass());
      Log.log("------------------------ATonSYSSTART start-----------------------------------", this.getClass());
      Log.log("-----------------------------------------------------------------------------", this.getClass());
      Log.log("PERFORM DEBUG ACTION", this.getClass());
  }
}
