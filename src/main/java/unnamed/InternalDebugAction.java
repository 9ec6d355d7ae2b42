package unnamed;

import com.galsatia.io.ATCommand;

public final class InternalDebugAction extends CommandAction {
  
  public InternalDebugAction(ATCommand atCommand) {
    super(atCommand); 
  } 

  public final boolean matches(ConfigEntry entry) {
    return entry.action.equalsIgnoreCase("DEBUGINTERNAL");
  }
  
  /**
   * Turns on InternalLog only, while Log output stays governed by DEBUG. This pass runs second, so
   * internal output covers the remaining actions.
   */
  public final void execute(ConfigEntry entry) {
    InternalLog.enable();  
    InternalLog.log("-----------------------------------------------------------------------------", this.getClass());
    InternalLog.log("-------------------INTERNAL DEBUG OUTPUT ENABLED-----------------------------", this.getClass());
    InternalLog.log("-----------------------------------------------------------------------------", this.getClass());
    InternalLog.log("PERFORM DEBUGINTERNAL ACTION", this.getClass());
  }
}
