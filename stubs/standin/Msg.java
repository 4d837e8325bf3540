/*
 * Part of the stand-in for the KVM device, not part of the program: a byte buffer that builds one
 * message in the big-endian layout the console's RfbClient reads.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message under construction; every writer returns the message so calls chain.
 */
class Msg extends ByteArrayOutputStream
{
	/** One byte. */
	Msg b(int v)
	{
		write(v);
		return this;
	}

	/** Two bytes, high first. */
	Msg s(int v)
	{
		write(v >> 8);
		write(v);
		return this;
	}

	/** Four bytes, high first (the client's readInt and readLong both read 4). */
	Msg i(int v)
	{
		return s(v >>> 16).s(v);
	}

	/** A timestamp: 4 bytes of seconds and 4 of microseconds. */
	Msg ts(long millis)
	{
		return i((int) (millis / 1000)).i((int) (millis % 1000 * 1000));
	}

	/** Raw bytes. */
	Msg bytes(byte[] data)
	{
		write(data, 0, data.length);
		return this;
	}

	/** A two-byte length and modified UTF-8, as the client's readUTF decodes it. */
	Msg utf(String text)
	{
		try {
			new DataOutputStream(this).writeUTF(text);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** The UTF-8 bytes of a text (the client decodes these with new String(bytes)). */
	static byte[] text(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
