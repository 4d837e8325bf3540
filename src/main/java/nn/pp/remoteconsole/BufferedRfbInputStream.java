/*
 * Input stream for the protocol reader. Bytes pushed back with unread sit in an internal array in
 * front of the underlying stream and are served first, and every read method adds to a byte
 * counter that takeCount hands out and resets. Only the counter updates share the object's lock;
 * the buffer itself is not locked. Multi-byte values are assembled big-endian from single bytes
 * through readBuffered, so pushed-back bytes and stream bytes can mix within one value.
 */
package nn.pp.remoteconsole;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * BufferedRfbInputStream serves pushed-back bytes from an internal buffer before
 * reading the underlying stream, counts the bytes read and decodes big-endian values.
 */
public class BufferedRfbInputStream extends FilterInputStream implements DataReader
{
	/**
	 * Bytes consumed since the last takeCount: unread lowers it (never below 0) and skipCount
	 * raises it without reading.
	 */
	private int count;
	/**
	 * limit is the capacity of buffer, and filled marks the end of the pushed-back bytes; bytes
	 * from position to filled are still unread.
	 */
	private int limit = 0, filled = 0;
	private byte[] buffer = null;
	private int position = 0;
	
	public BufferedRfbInputStream(InputStream input)
	{
		super(input);
		// Starts at 65536 bytes; unread replaces the array with a larger one only when the kept
		// bytes plus the new ones exceed it.
		limit = 65536;		 				// 64 K buffer
		buffer = new byte[limit];
	}

	/**
	 * Serves the next pushed-back byte as 0..255 while any remain, otherwise one byte from the
	 * wrapped stream, which gives -1 at end of stream.
	 */
	private final int readBuffered() throws IOException {
		if (this.filled - this.position <= 0)
		 	return in.read();
		return (this.buffer[this.position++] & 0xFF);
	}

	/**
	 * Never mixes sources in one call: with 3 bytes pushed back and 10 requested it returns 3, so
	 * callers that need the full length must loop.
	 */
	private final int readBufferedInto(byte[] buffer, int start, int length) throws IOException
	{
		int available = this.filled - this.position;
		if (available <= 0)
			return this.in.read(buffer, start, length);
		length = Math.min(length, available);
		System.arraycopy(this.buffer, this.position, buffer, start, length);
		this.position += length;
		return length;
	}
	
	/**
	 * Puts the new bytes in front of any not yet read. With 4 bytes left and len 2, the old 4 move
	 * to indexes 2..5, the new ones go to 0..1, position becomes 0 and filled 6. The counter drops
	 * by len so bytes read again are not counted twice.
	 */
	public void unread(byte[] array, int start, int len)
	{
		if (len == 0)
			return;
		synchronized (this) {
			if (this.count - len > 0) {
				this.count -= len;
			} else {
				this.count = 0;
			}
		}
		// When nothing is left unread, the old contents are simply overwritten from index 0, in a
		// new array if the new bytes exceed it.
		int available = this.filled - this.position;
		if (available > 0) {
			if (available + len > this.limit) {
				this.limit = available + len;
				byte[] newArray = new byte[this.limit];
				System.arraycopy(this.buffer, this.position, newArray, len, available);
				this.buffer = newArray;
			}
			else
				System.arraycopy(this.buffer, this.position, this.buffer, len, available);
		}
		else if (len > this.limit) {
			this.limit = len;
			this.buffer = new byte[this.limit];
		}
		this.position = 0;
		this.filled = available + len;
		System.arraycopy(array, start, this.buffer, this.position, len);
	}
	
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
	
	/**
	 * May return fewer bytes than asked for whenever pushed-back bytes remain, because
	 * readBufferedInto stops at the end of the buffer.
	 */
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
	    int bytesRead = readBufferedInto(buffer, offset, length);
	    synchronized (this) {
	    	this.count += bytesRead;
	    }
	    return bytesRead;
	}
	
	public final int read() throws IOException
	{
	    int c = readBuffered();
	    synchronized (this) {
	    	this.count++;
	    }
	    return c;
	}

	public final void readFully(byte[] array) throws IOException
	{
		readFullyRange(array, 0, array.length);
	}
	
	/**
	 * Loops until length bytes have arrived and throws EOFException if the stream ends first; the
	 * counter grows by the whole length once, after the loop.
	 */
	public final void readFullyRange(byte[] array, int start, int length) throws IOException
	{
		if (length < 0)
			throw new IndexOutOfBoundsException();
		int offset = 0;
		for (int n; offset < length; offset += n)
		{
			n = readBufferedInto(array, start + offset, length - offset);
			if (n < 0)
				throw new EOFException();
		}
		synchronized (this)
		{
			this.count += length;
		}
	}

	public final boolean readBoolean() throws IOException
	{
	    // Any nonzero byte reads as true.
	    int ch = readBuffered();
	    if (ch < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count++;
	      return (ch != 0);
	    }
	}

	public final byte readSignedByte() throws IOException
	{
	    int ch = readBuffered();
	    if (ch < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count++;
	      return (byte)ch;
	    }
	  }

	public final int readUnsignedByte() throws IOException
	{
	    int ch = readBuffered();
	    if (ch < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count++;
	      return ch;
	    }
	}

	public final short readShort() throws IOException
	{
	    int ch1 = readBuffered();
	    int ch2 = readBuffered();
	    // OR-ing both values is negative if either read returned -1, so one test catches end of
	    // stream on any byte.
	    if ((ch1 | ch2) < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count += 2;
	      // Big-endian: bytes 0x12 and 0x34 give 0x1234, and 0xFF 0xFE gives -2 here but 65534
	      // from readUnsignedShort.
	      return (short)((ch1 << 8) + (ch2 << 0));
	    }
	  }

	  public final int readUnsignedShort() throws IOException
	  {
	    int ch1 = readBuffered();
	    int ch2 = readBuffered();
	    if ((ch1 | ch2) < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count += 2;
	      return (ch1 << 8) + (ch2 << 0);
	    }
	  }

	  public final char readChar() throws IOException
	  {
	    int ch1 = readBuffered();
	    int ch2 = readBuffered();
	    if ((ch1 | ch2) < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count += 2;
	      return (char)((ch1 << 8) + (ch2 << 0));
	    }
	  }

	  public final int readInt() throws IOException
	  {
	    int ch1 = readBuffered();
	    int ch2 = readBuffered();
	    int ch3 = readBuffered();
	    int ch4 = readBuffered();
	    if ((ch1 | ch2 | ch3 | ch4) < 0)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count += 4;
	      // Four big-endian bytes, high byte first; 0x00 0x00 0x01 0x00 gives 256.
	      return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	    }
	  }

	  public final long readLong() throws IOException
	  {
	    long ch1 = readBuffered();
	    long ch2 = readBuffered();
	    long ch3 = readBuffered();
	    long ch4 = readBuffered();
	    if ((ch1 | ch2 | ch3 | ch4) < 0L)
	      throw new EOFException(); 
	    synchronized (this)
	    {
	      this.count += 4;
	      return (ch1 << 24L) + (ch2 << 16L) + (ch3 << 8L) + (ch4 << 0L);
	    }
	  }

	  /**
	   * Reads a two-byte length and then that many bytes, decoding one-, two- and three-byte
	   * character forms. Lead nibbles 8 to 11 and 15, a truncated sequence, or a continuation byte
	   * without the 10xxxxxx pattern throw UTFDataFormatException. For example, bytes C3 A9 give
	   * (3 << 6) | 0x29 = 0xE9.
	   */
	  public final String readUTF() throws IOException
	  {
	    int utflen = readUnsignedShort();
	    StringBuffer str = new StringBuffer(utflen);
	    byte[] bytearr = new byte[utflen];
	    int c = 0;
	    readFullyRange(bytearr, 0, utflen);
	    // This local count shadows the field, so walking the array does not change the byte
	    // counter; the 2 + utflen bytes were already counted by the reads above.
	    int count = 0;
	    while (count < utflen)
	    {
	      c = bytearr[count] & 0xFF;
	      switch (c >> 4) {
	        case 12: case 13:
	        {
	        count += 2;
	        if (count > utflen)
	          throw new UTFDataFormatException(); 
	        int c2 = bytearr[count - 1];
	        if ((c2 & 0xC0) != 128)
	          throw new UTFDataFormatException(); 
	        str.append((char)((c & 0x1F) << 6 | c2 & 0x3F));
	        continue;
	        }
	        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
	        count++;
	        str.append((char)c);
	        continue;
	        case 14:
	        {
	        count += 3;
	        if (count > utflen)
	          throw new UTFDataFormatException(); 
	        int c2 = bytearr[count - 2];
	        int char3 = bytearr[count - 1];
	        if ((c2 & 0xC0) != 128 || (char3 & 0xC0) != 128)
	          throw new UTFDataFormatException(); 
	        str.append((char)((c & 0xF) << 12 | 
	        (c2 & 0x3F) << 6 | (char3 & 0x3F) << 0));
	        continue;
	        }
	        default:
	          throw new UTFDataFormatException();
	      } 
	    } 
	    return new String(str);
	  }
	  

	  /**
	   * Returns the count so far and resets it to zero under the same lock, so no increment falls
	   * between the snapshot and the reset.
	   */
	  public final synchronized ReadSnapshot takeCount() {
		ReadSnapshot snapshot =  new ReadSnapshot(count);
		this.count = 0;
		return snapshot;
	}

	public final synchronized int pendingCount() {
		return  0;
	}

	/**
	 * Adds bytes to the counter without reading them.
	 */
	public final synchronized void skipCount(int skip) {
		this.count += skip;
	}   
	  
}
