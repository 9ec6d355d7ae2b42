package me.regexp;

/**
 * A source of characters that RE can match: substring, charAt and isEnd.
 */
public interface CharacterIterator extends org.apache.regexp.CharacterIterator {
}
