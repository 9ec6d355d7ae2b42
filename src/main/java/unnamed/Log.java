package unnamed;

public class Log {

  /**
   * Off until DebugAction calls enable, and nothing turns it off again.
   */
  private static boolean enabled = false;
  private static Class logClass;
  
  public static void log(String s, Class type) {
    if (enabled == true) {
      System.out.println("[" + type.getName() + "] " + s);
    }
  }
  
  /**
   * When logging is off, errors are dropped, including the stack trace.
   */
  public static void logError(Exception e) {
    if (enabled == true) {
        if (logClass == null) {
          logClass = classFor("unnamed.Log");
        }
      log("[ERROR] " + e.getMessage(), logClass);
      e.printStackTrace();
    }
  }
  
  public static void enable() {
    enabled = true;
  }
  
  private static Class classFor(String name) {
	    try {
		  return Class.forName(name);
	    } catch (ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
		}
	  }

}
