/*
 * Buffered output for the protocol writer, the counterpart of BufferedRfbInputStream: values are
 * written big-endian, writeLong moves 4 bytes as readLong reads 4, and writeUTF writes a 2-byte
 * length and modified UTF-8 as readUTF decodes it. Nothing reaches the socket before flush. The
 * bytes written are counted for the statistics (takeCount).
 */
package nn.pp.remoteconsole;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Buffered big-endian writer for the protocol.
 */
public class BufferedRfbOutputStream extends FilterOutputStream
{
	/** Bytes written since the last takeCount. */
	private int count;

	/** Buffers writes to the given stream. */
	public BufferedRfbOutputStream(OutputStream out)
	{
		super(new BufferedOutputStream(out, 8192));
	}

	/** Writes the low byte. */
	public void write(int b) throws IOException
	{
		out.write(b);
		count++;
	}

	/** Writes the whole array. */
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/** Writes len bytes from off. */
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		count += len;
	}

	/** Writes the low 16 bits, high byte first. */
	public void writeShort(int v) throws IOException
	{
		write((v >>> 8) & 0xff);
		write(v & 0xff);
	}

	/** Writes 4 bytes, high byte first. */
	public void writeInt(int v) throws IOException
	{
		write((v >>> 24) & 0xff);
		write((v >>> 16) & 0xff);
		write((v >>> 8) & 0xff);
		write(v & 0xff);
	}

	/** Writes the low 32 bits as 4 bytes, as readLong reads them. */
	public void writeLong(long v) throws IOException
	{
		writeInt((int) v);
	}

	/**
	 * Writes the length in 2 bytes and the characters in modified UTF-8: 1 byte for 1..0x7f,
	 * 2 for 0 and up to 0x7ff, 3 above.
	 */
	public void writeUTF(String s) throws IOException
	{
		int n = s.length(), len = 0;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			len += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff ? 2 : 3);
		}
		if (len > 65535)
			throw new UTFDataFormatException("string too long: " + len + " bytes");
		writeShort(len);
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c >= 1 && c <= 0x7f) {
				write(c);
			} else if (c <= 0x7ff) {
				write(0xc0 | (c >> 6));
				write(0x80 | (c & 0x3f));
			} else {
				write(0xe0 | (c >> 12));
				write(0x80 | ((c >> 6) & 0x3f));
				write(0x80 | (c & 0x3f));
			}
		}
	}

	/** Sends everything buffered. */
	public void flush() throws IOException
	{
		out.flush();
	}

	/** Hands out the bytes written since the last call and starts counting afresh. */
	public synchronized int takeCount()
	{
		int n = count;
		count = 0;
		return n;
	}
}
