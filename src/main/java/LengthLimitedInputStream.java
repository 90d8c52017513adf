import java.io.IOException;
import java.io.InputStream;

/**
 * Yields at most length bytes of the stream under it, or all of it when length is -1 (unknown).
 * Closing it closes the stream under it.
 */
public final class LengthLimitedInputStream extends InputStream {
	private final InputStream in;
	private long remaining;

	public LengthLimitedInputStream(InputStream in, long length) {
		this.in = in;
		this.remaining = length;
	}

	public final int read() throws IOException {
		if (remaining == 0)
			return -1;
		int b = in.read();
		if (b != -1 && remaining > 0)
			remaining--;
		return b;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (remaining == 0)
			return -1;
		if (remaining > 0 && len > remaining)
			len = (int) remaining;
		int read = in.read(b, off, len);
		if (read > 0 && remaining > 0)
			remaining -= read;
		return read;
	}

	public final void close() throws IOException {
		in.close();
	}
}
