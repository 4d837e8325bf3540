package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.UTFDataFormatException;
import java.util.Arrays;

import org.junit.Test;

/** The protocol's input and output streams and the compact length of the zlib blocks. */
public class StreamsTest {
	static BufferedRfbInputStream in(int... b) {
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = (byte) b[i];
		return new BufferedRfbInputStream(new ByteArrayInputStream(a));
	}

	@Test
	public void unreadGoesInFrontAndCountsFollowReads() throws Exception {
		BufferedRfbInputStream s = in(1, 2, 3);
		s.unread(new byte[] { 7, 8, 9 }, 0, 3); // nothing counted yet: the count stays 0
		assertEquals(7, s.read());
		s.unread(new byte[] { 0, 5, 6 }, 1, 2); // in front of 8, 9; the count drops to 0
		assertEquals(0x0506, s.readShort());
		byte[] three = new byte[3];
		s.readFully(three); // two pushed-back bytes and one of the stream
		assertArrayEquals(new byte[] { 8, 9, 1 }, three);
		assertEquals(2, s.readUnsignedByte());
		s.skipCount(4);
		assertEquals(10, s.takeCount().count);
		assertEquals(0, s.takeCount().count);
		// More than the 64 KB buffer: the kept bytes move behind the new ones in a larger array.
		byte[] big = new byte[65536];
		big[1] = 42;
		big[65535] = 43;
		s.unread(big, 0, big.length);
		s.read();
		s.unread(new byte[] { 11, 12 }, 0, 2);
		byte[] all = new byte[65537];
		s.readFully(all);
		assertEquals(11, all[0]);
		assertEquals(42, all[2]);
		assertEquals(43, all[65536]);
		assertEquals(3, s.read());
		assertEquals(-1, s.read());
	}

	@Test
	public void outputWritesWhatInputReads() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		BufferedRfbOutputStream o = new BufferedRfbOutputStream(sink);
		String text = "a\u00e9\u20ac\u0000z";
		o.write(0x81);
		o.writeShort(-2);
		o.writeInt(0x12345678);
		o.writeLong(0x1f0e0d0cL | 0x700000000L); // 4 bytes: the high part is dropped
		o.writeLong(-1);
		o.writeUTF(text);
		assertEquals("nothing sent before flush", 0, sink.size());
		o.flush();
		byte[] b = sink.toByteArray();
		// writeUTF writes what DataOutputStream (and the device) write.
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		new DataOutputStream(utf).writeUTF(text);
		assertArrayEquals(utf.toByteArray(), Arrays.copyOfRange(b, 15, b.length));

		BufferedRfbInputStream s = new BufferedRfbInputStream(new ByteArrayInputStream(b));
		assertEquals(-127, s.readSignedByte());
		assertEquals(65534, s.readUnsignedShort());
		assertEquals(0x12345678, s.readInt());
		assertEquals(0x1f0e0d0cL, s.readLong());
		assertEquals(0xffffffffL, s.readLong());
		assertEquals(text, s.readUTF());
		assertEquals(b.length, s.takeCount().count);
		try {
			s.readInt();
			fail("read past the end");
		} catch (EOFException expected) {
		}
		for (int[] bad : new int[][] { { 0, 1, 0x80 }, { 0, 2, 0xc3, 0x29 }, { 0, 2, 0xe2, 0x82 } })
			try {
				in(bad).readUTF();
				fail("bad UTF " + Arrays.toString(bad));
			} catch (UTFDataFormatException expected) {
			}
	}

	@Test
	public void compactIntTakesOneToThreeBytes() throws Exception {
		RfbClient c = new RfbClient(new ConnectionOptions(), System.out, null);
		c.bufferedInput = c.reader = in(0x05, 0x85, 0x02, 0xff, 0xff, 0xff, 0x80, 0x80, 0x01, 0x7f);
		assertEquals(5, c.readCompactInt());
		assertEquals(261, c.readCompactInt());
		assertEquals(4194303, c.readCompactInt());
		assertEquals(1 << 14, c.readCompactInt());
		assertEquals(0x7f, c.reader.read());
	}
}
