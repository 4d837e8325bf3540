/*
 * The big-endian reads the protocol code takes from its input streams.
 */
package nn.pp.remoteconsole;

import java.io.IOException;

/**
 * Source of protocol values; BufferedRfbInputStream implements it.
 */
public interface DataReader
{
	/** Fills the whole array. */
	void readFully(byte[] array) throws IOException;

	/** Reads exactly length bytes into array at start. */
	void readFullyRange(byte[] array, int start, int length) throws IOException;

	/** One byte as -128..127. */
	byte readSignedByte() throws IOException;

	/** One byte as 0..255. */
	int readUnsignedByte() throws IOException;

	/** Two bytes, signed. */
	short readShort() throws IOException;

	/** Two bytes, 0..65535. */
	int readUnsignedShort() throws IOException;

	/** Four bytes, signed. */
	int readInt() throws IOException;

	/** Four bytes, unsigned, as a long. */
	long readLong() throws IOException;

	/** A two-byte length followed by that many bytes of modified UTF-8. */
	String readUTF() throws IOException;
}
