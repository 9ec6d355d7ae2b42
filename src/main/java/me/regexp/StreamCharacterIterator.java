package me.regexp;

import java.io.IOException;
import java.io.InputStream;

/**
 * A character iterator over an 'InputStream source'.
 */
public final class StreamCharacterIterator implements CharacterIterator {

	private final InputStream is;
	/**
	 * Each byte is stored as one char with no decoding, so only single-byte input maps one to one.
	 */
	private final StringBuffer buff;
	private boolean closed;
	
    /**
     * Construct by passing in <code>InputStream</code> to read.  This class
     * holds a character buffer so that the characters already read from
     * the <code>InputStream</code> are saved -
     * they will not be acquired again.
     */
	public StreamCharacterIterator(InputStream is){
		this.is = is;
		buff = new StringBuffer(512);
		closed = false;
	}
	
	/**
	 * Get a substring.
	 *
	 * @param beginIndex the begin index, inclusive.
	 * @param endIndex the end index, exclusive.
	 * @return the specified substring.
	 */
	public final String substring(int beginIndex, int endIndex) {
		try{
			ensure(endIndex);
			return buff.toString().substring(beginIndex, endIndex);
		}
		catch (IOException e){
			throw new StringIndexOutOfBoundsException(e.getMessage());
		}
	}

	/**
	 * Get a substring.
	 *
	 * @param beginIndex the begin index, inclusive.
	 * @return the specified substring.
	 */
	public final String substring(int beginIndex) {
		try{
			readAll();
			return buff.toString().substring(beginIndex);
		}
		catch (IOException e){
			throw new StringIndexOutOfBoundsException(e.getMessage());
		}
	}

	public final char charAt(int pos){
		try{
			ensure(pos);
			return buff.charAt(pos);
		}
		catch (IOException e){
			throw new StringIndexOutOfBoundsException(e.getMessage());
		}
	}

	public final boolean isEnd(int pos){		
		if (buff.length() > pos) return false;
		try{
			ensure(pos);
			if (buff.length() <= pos) return true;
			return false;
		}
		catch (IOException e){
			throw new StringIndexOutOfBoundsException(e.getMessage());
		}
	}
	
	private int read(int count) throws IOException{
		if (closed) return 0;

		int i = count;
		int c;
		// Reads one byte at a time, at most count of them, and stops early at end of stream.
		while (--i >= 0) {
			if ((c = is.read()) < 0) {
				closed = true;
				break;
			}
			buff.append((char)c);
		}

		return count-i;
	}

	private void readAll() throws IOException{
		while (!closed){
			read(1000);
		}
	}

	private void ensure(int pos) throws IOException{
		// Once closed, positions past the buffer stay missing, and charAt on them fails with an
		// index error.
		if (closed) return;
		if (pos < buff.length()) return;
		// Asks for the characters up to and including pos. For example, pos 10 with 4 buffered
		// reads up to 7 more bytes.
		read(pos+1-buff.length());
	}	
}
