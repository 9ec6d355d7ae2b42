package unnamed;

/**
 * Signals a failure during action execution.
 */
public final class ActionException extends Throwable {
    
  /**
   * Extends Throwable directly, so catch clauses for Exception do not catch it.
   */
  private String detail;

  ActionException(String detail) {
    this.detail = detail;
  }
  
  final String getDetail() {
    return this.detail;
  }
}
