package unnamed;

/**
 * Like Log, but for internal debug output, enabled by the DEBUGINTERNAL action.
 */
public final class InternalLog {

  /**
   * Kept apart from Log's flag, so DEBUG and DEBUGINTERNAL switch on independently. Once on, it
   * stays on.
   */
  private static boolean enabled = false;
  
  public static void log(String s, Class type) {
    if (enabled == true) {
      // The [INTERNAL] marker after the class name sets these lines apart from Log output.
      System.out.println("[" + type.getName() + "] [INTERNAL]" + s);
    }
  }
  
  public static void logError(Exception e) {
    if (enabled == true) {
      log("[ERROR] [INTERNAL]" + e.getMessage(), Log.class);
      e.printStackTrace();
    }
  }
  
  public static void enable() {
    enabled = true;
  }
}
