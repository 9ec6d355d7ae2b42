/*
 * One parsed configuration line; fields missing from it stay null.
 */
package unnamed;

public final class ConfigEntry {
  String action;
  String unconditionalCommand;
  String matchExpression;
  String conditionalCommand;
}
