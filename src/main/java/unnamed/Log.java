/*
 * Writes lines tagged with the class name to standard output, but only after enable has been
 * called; until then log and logError do nothing, and the flag never resets.
 */
package unnamed;

public class Log {

  private static boolean enabled = false;
  
  public static void log(String s, Class type) {
    if (enabled == true) {
      System.out.println("[" + type.getName() + "] " + s);
    }
  }
  
  public static void logError(Exception e) {
    if (enabled == true) {
      log("[ERROR] " + e.getMessage(), Log.class);
      e.printStackTrace();
    }
  }
  
  public static void enable() {
    enabled = true;
  }

}
