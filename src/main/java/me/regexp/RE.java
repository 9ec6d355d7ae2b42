package me.regexp;

/**
 * A regular expression, compiled and matched by the Jakarta Regexp engine. Matching accepts any
 * CharacterIterator of this package.
 */
public class RE extends org.apache.regexp.RE {

  /**
   * @param pattern  The regular expression to compile.
   */
  public RE(String pattern) {
    super(pattern);
  }

  /**
   * @param pattern  The regular expression to compile.
   * @param matchFlags  The match flags, as in org.apache.regexp.RE.
   */
  public RE(String pattern, int matchFlags) {
    super(pattern, matchFlags);
  }
}
