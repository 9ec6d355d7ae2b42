/*
 * Checks the two pattern styles of REUtil.createRE: a pattern with the "complex:" prefix is a
 * regular expression, while anything else is a simple pattern in which, as the tests expect, '.'
 * is literal. Each expression is matched over String, Reader and InputStream character iterators
 * built from the same text.
 */
package me.regexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;

/** REUtil's two pattern styles, matched over the three character iterators. */
public class RETest {
    /**
     * Wraps the same text in each of the three iterator types, so every match runs once per
     * source.
     */
    private static CharacterIterator[] sources(String text) {
        return new CharacterIterator[] { new StringCharacterIterator(text),
                new ReaderCharacterIterator(new StringReader(text)),
                new StreamCharacterIterator(new ByteArrayInputStream(text.getBytes())) };
    }

    @Test
    public void complexAndSimplePatternsMatchEverySource() {
        RE complex = REUtil.createRE("complex:\\+CREG: [0-5]$");
        RE simple = REUtil.createRE("+CREG*1");
        CharacterIterator[] found = sources("\r\nOK\r\n+CREG: 1");
        for (int i = 0; i < found.length; i++) {
            assertTrue(complex.match(found[i], 0));
            // The '$' anchors the match to the end of the text, so only the final "+CREG: 1" line
            // matches.
            assertEquals("+CREG: 1", complex.getParen(0));
            assertTrue(simple.match(found[i], 0));
        }
        CharacterIterator[] missing = sources("\r\nOK\r\n+CREG: 9");
        for (int i = 0; i < missing.length; i++) {
            assertFalse(complex.match(missing[i], 0));
        }
    }

    @Test
    public void onlyTheComplexPrefixTakesPerlSyntax() {
        assertTrue(REUtil.createRE("a.b").match("a.b"));
        assertFalse(REUtil.createRE("a.b").match("axb"));
        assertTrue(REUtil.createRE("complex:a.b").match("axb"));
        // The prefix is case-sensitive: "COMPLEX:a.b" is read as a simple pattern, in which the
        // dot is literal.
        assertFalse(REUtil.createRE("COMPLEX:a.b").match("axb"));
    }
}
