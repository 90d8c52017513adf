import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip over the stream under it. finish() completes the gzip data without closing that stream.
 */
public final class CompressingOutputStream extends GZIPOutputStream {

	public CompressingOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
