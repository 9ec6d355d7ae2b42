package me.regexp;

import java.io.IOException;
import java.io.Reader;

/**
 * A character iterator over an 'Reader source'.
 */
public final class ReaderCharacterIterator implements CharacterIterator {

	private final Reader is;
	/**
	 * Holds every character read so far. Indices into the source are indices into this buffer, and
	 * it only grows.
	 */
	private final StringBuffer buff;
	/**
	 * Set once the reader reports end of stream; after that no further read is attempted.
	 */
	private boolean closed;
	
	/**
	 * Construct by passing in <code>Reader</code> to read.  This class
	 * holds a character buffer so that the characters already read from
	 * the <code>Reader</code> are saved -
	 * they will not be acquired again.
	 */
	public ReaderCharacterIterator(Reader is){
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
			// Read failures surface as an index error, since the iterator interface declares no
			// checked exception.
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
		// Positions already buffered need no read.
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
		
		int nRead = 0;
		char b[] = new char[count];
		int n = 0;
		// Reads whole chunks into b, so the buffer can end up holding more than count new
		// characters.
		while ((n = is.read(b)) >= 0){
			nRead = nRead+n;
			buff.append(b,0,n);
			if (nRead >= count) break;
		}
		if (n < 0) closed = true;
		
		return nRead;
	}

	private void readAll() throws IOException{
		while (!closed){
			read(1000);
		}
	}

	private void ensure(int pos) throws IOException{
		if (closed) return;
		if (pos < buff.length()) return;
		// Reads just enough to make pos valid. For example, pos 10 with 4 characters buffered asks
		// for 7 more.
		read(pos+1-buff.length());
	}	
}
