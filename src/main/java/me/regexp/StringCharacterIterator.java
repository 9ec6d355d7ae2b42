package me.regexp;

/**
 * A character iterator over a 'String source'.
 */
public final class StringCharacterIterator implements CharacterIterator {

	private final String src;
	
    /**
     * Construct by passing in <code>String</code> to iterate over.
     */
	public StringCharacterIterator(String src){
		// The string is used directly, so all index errors come from String itself.
		this.src = src;
	}
	
	/**
	 * Get a substring.
	 *
	 * @param beginIndex the begin index, inclusive.
	 * @param endIndex the end index, exclusive.
	 * @return the specified substring.
	 */
	public final String substring(int beginIndex, int endIndex) {
		return src.substring(beginIndex, endIndex);
	}

	/**
	 * Get a substring.
	 *
	 * @param beginIndex the begin index, inclusive.
	 * @return the specified substring.
	 */
	public final String substring(int beginIndex) {
		return src.substring(beginIndex);
	}

	public final char charAt(int pos){
		return src.charAt(pos);
	}

	public final boolean isEnd(int pos){
		// Any position at or past the length counts as end; there is no read-ahead and no I/O
		// failure path.
		if (pos >= src.length()) return true;
		return false;
	}
}
