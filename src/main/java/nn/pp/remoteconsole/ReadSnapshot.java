/*
 * The byte count BufferedRfbInputStream.takeCount hands out: bytes read since the previous take.
 */
package nn.pp.remoteconsole;

/**
 * Number of bytes read in one counting period.
 */
public class ReadSnapshot
{
	/** Bytes read since the previous snapshot. */
	public final int count;

	/** A snapshot of count bytes. */
	public ReadSnapshot(int count)
	{
		this.count = count;
	}
}
