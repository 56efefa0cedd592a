/*
 * A Reader over a fixed String that tracks one read index into it, with mark and reset saving and
 * restoring that index. Closing drops the string, so every later call that checks ensureOpen
 * throws IOException.
 */
package text.reader;

import java.io.IOException;

public class StringInputStream extends java.io.Reader
{
	// Current position
	private int position = 0;
	
	// Mark position
	private int markPosition = 0;
	
	// Character String
	private String text;
	
	// Length of the string
	private int length;
	
	// Create a new instance
	public StringInputStream(String str)
	{
		super();
		this.text = str;
		this.length = str.length();
	}
	
	/**
     * Check to make sure that the stream has not been closed
     */
    private void ensureOpen() throws IOException
    {
		if (text == null)
			throw new IOException("Stream closed");
    }
	
	@Override
	public void close()
	{
		text = null;
	}
	
	@Override
    public void mark(int readAheadLimit) throws IOException
    {
		// The limit is only validated, since the whole string stays available for reset.
		if (readAheadLimit < 0)
			throw new IllegalArgumentException("Read-ahead limit < 0");
		synchronized (lock)
		{
			ensureOpen();
			markPosition = position;
		}
    }

	@Override
    public int read() throws IOException
    {
		synchronized (lock)
		{
			ensureOpen();
			if (position >= length)
				return -1;
			return text.charAt(position++);
		}
    }

	@Override
    public boolean ready() throws IOException
    {
		synchronized (lock)
		{
			ensureOpen();
			// Reading never blocks, so ready is true whenever the stream is open.
			return true;
		}
    }
	
	 @Override
    public void reset() throws IOException
    {
		synchronized (lock)
		{
			ensureOpen();
			position = markPosition;
		}
    }
	 
	@Override
    public long skip(long ns) throws IOException
    {
		synchronized (lock)
		{
			ensureOpen();
			// At the end it returns 0, even for a negative count.
			if (position >= length)
				return 0;
			// Bound skip by beginning and end of the source
			long n = Math.min(length - position, ns);
			// A negative count moves backwards but not before the start: at position 5, skip(-10)
			// moves to 0 and returns -5.
			n = Math.max(-position, n);
			position += n;
			return n;
		}
    }
	
	@Override
	public int read(char cbuf[], int off, int len) throws IOException
	{
	    synchronized (lock)
	    {
			ensureOpen();
			if ((off < 0) || (off > cbuf.length) || (len < 0) ||
			    ((off + len) > cbuf.length) || ((off + len) < 0))
			    throw new IndexOutOfBoundsException();
			if (len == 0)
			    return 0;
			if (position >= length)
			    return -1;
			
			// Copies no more than what remains: with length 10, position 7 and len 5, three chars
			// are copied and 3 is returned.
			int n = Math.min(length - position, len);
			text.getChars(position, position + n, cbuf, off);
			position += n;
			return n;
	    }
	}
	
	@Override
	public boolean markSupported()
	{
		return true;
	}
}
