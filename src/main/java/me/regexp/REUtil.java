package me.regexp;

/**
 * Factory for making RE's.
 * You can specify regular expressions either by specifying
 * complex style regular expressions -
 * a Perl 5 compatible subset with stream support, or by specifying
 * simple style regular expressions -
 * common meta characters like 'wild cards' or '?' only.
 */
public class REUtil {
  /** Complex pattern keyword. */
  private static final String complexPrefix = "complex:";

  /**
   * Create a regular expression.
   * When the pattern starts with 'complex:', the remaining
   * pattern is interpreted as a perl5 compatible pattern.
   *
   * @param pattern  The pattern of the RE to create.
   * @param matchFlags  Regular expression match flags to use, see RE constructor.
   */
  public static RE createRE(String pattern, int matchFlags) {
    String comPat;
    // Only the exact lowercase 'complex:' prefix selects Perl-style syntax. For example,
    // "complex:a.*b" compiles "a.*b", while "a*b" is first converted from simple wildcard form.
    if (pattern.startsWith(complexPrefix)) {
      comPat = pattern.substring(complexPrefix.length());
    }
    else {
      comPat = RE.simplePatternToFullRegularExpression(pattern);
    }
    return new RE(comPat, matchFlags);
  }

  /**
   * Create a regular expression.
   * @param pattern  The pattern of the RE to create.
   */
  public static RE createRE(String pattern) {
    // Zero means no match flags.
    return createRE(pattern, 0);
  }
}
