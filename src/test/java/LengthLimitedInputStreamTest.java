/*
 * Checks the length cap and the -1 (unknown) case against a six-byte source, and that close
 * reaches the stream under it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class LengthLimitedInputStreamTest {

	@Test
	public void yieldsAtMostTheLengthOrAllWhenItIsUnknown() throws IOException {
		byte[] buffer = new byte[10];
		LengthLimitedInputStream limited = new LengthLimitedInputStream(
				new ByteArrayInputStream("abcdef".getBytes()), 4);
		assertEquals('a', limited.read());
		// One of the four bytes is already read, so a request for 10 is cut to the 3 that are
		// left.
		assertEquals(3, limited.read(buffer, 0, 10));
		assertEquals(-1, limited.read());
		assertEquals(-1, limited.read(buffer, 0, 10));

		LengthLimitedInputStream unknown = new LengthLimitedInputStream(
				new ByteArrayInputStream("abcdef".getBytes()), -1);
		// With -1, remaining is never counted down, so all 6 bytes come at once and the end is the
		// source's own.
		assertEquals(6, unknown.read(buffer, 0, 10));
		assertEquals(-1, unknown.read());
	}

	@Test
	public void closeClosesTheStreamUnder() throws IOException {
		final boolean[] closed = { false };
		// The one-element array lets the anonymous subclass record the close, since the inner
		// class cannot assign a local.
		new LengthLimitedInputStream(new ByteArrayInputStream(new byte[0]) {
			public void close() {
				closed[0] = true;
			}
		}, 5).close();
		assertTrue(closed[0]);
	}
}
