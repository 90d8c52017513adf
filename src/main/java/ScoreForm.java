/*
 * Talks to a score server over HTTP POST to upload one score or download a top-ten list, leaving
 * results in public fields. The constructor reads a subscriber id and hash from a record store.
 * upload sends two requests in order: a handshake whose reply yields a session id and two 16-byte
 * acks, then a score request that sends them back. download sends a single request. sendRequest
 * builds each body from the form's mode flags, follows redirects and passes the reply to
 * handleResponse, which checks a fixed marker and either fills fields or throws the server's text;
 * checked exceptions escape unchecked through sneakyThrow.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The {@code ScoreForm} enables uploading and downloading of player scores to
 * the score server.
 * 
 */
public class ScoreForm extends Form {
	/**
	 * Set from the second upload reply and read by the caller after upload returns.
	 */
	public String resultTitle;
	public String resultMessage;
	/**
	 * Replaced by each download reply with exactly ten entries; names and values share indices.
	 */
	public String[] scoreNames;
	public int[] scoreValues;

	protected String gameId;
	private int score;

	private String subscriberId;
	private String hash;
	/**
	 * Chooses which upload step sendRequest writes and handleResponse parses: false means
	 * handshake, and handleResponse sets it true once the handshake reply arrives.
	 */
	private boolean handshakeDone;
	/**
	 * Selects the upload or download body in sendRequest and the matching reply format in
	 * handleResponse.
	 */
	private boolean uploading;
	/**
	 * Filled by readFully from the handshake reply; the score request writes firstAck before the
	 * session id and secondAck after the score.
	 */
	private byte[] firstAck = new byte[16];
	private byte[] secondAck = new byte[16];
	private String sessionId;

	/**
	 * Reads records 2 and 3 as subscriber id and hash; if the store is missing or a read fails,
	 * the constructor returns early and unread fields stay null.
	 */
	public ScoreForm() {
		super("Scores");
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AdCacheTOC", false);
			subscriberId = new String(rs.getRecord(2));
			hash = new String(rs.getRecord(3));
		} catch (Exception _ex) {
			return;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both requests run on the calling thread and block; the second relies on the session id and
	 * acks stored from the first reply. The server string is joined to the handler name with no
	 * separator added.
	 */
	public final void upload(String server, String gameId, int score) {
		if (server == null)
			throw new IllegalArgumentException("Server cannot be null.");
		if (gameId == null)
			throw new IllegalArgumentException("GameID cannot be null.");

		this.gameId = gameId;
		this.score = score;
		// Resetting these before the first request makes sendRequest write the handshake body.
		this.handshakeDone = false;
		this.uploading = true;

		if (server == null)
			throw new RuntimeException("Server cannot be null.");
		if (gameId == null)
			throw new RuntimeException("GameID cannot be null.");

		sendRequest(server + "UploadScoreInit.ashx", this);
		sendRequest(server + "UploadScore.ashx", this);
	}

	/**
	 * On success scoreNames and scoreValues hold the ten rows from the reply.
	 */
	public final void download(String server, String gameId) {
		if (server == null)
			throw new IllegalArgumentException("Server cannot be null.");
		if (gameId == null)
			throw new IllegalArgumentException("GameID cannot be null.");

		this.gameId = gameId;
		this.handshakeDone = false;
		this.uploading = false;

		sendRequest(server + "DownloadScore.ashx", this);
	}

	/**
	 * Appends only the values that are present, so a null hash leaves a trailing ampersand and two
	 * nulls leave the URL ending at the question mark.
	 */
	public final void openInBrowser(MIDlet midlet) {
		StringBuffer url = new StringBuffer(
				"http://zentavo.example/Phone/index.asp?");
		if (this.subscriberId != null)
			url.append("sub_id=").append(this.subscriberId).append('&');
		if (this.hash != null)
			url.append("hash=").append(this.hash);

		try {
			// In MIDP, false means the platform handles the request without the suite exiting, so
			// no alert is needed; true means the app must exit first.
			if (!midlet.platformRequest(url.toString()))
				return;
			Alert alert = new Alert("Info",
					"Please exit this app and your browser will take you to "
							+ "your Zentavo account.", null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			Display display = Display.getDisplay(midlet);
			// FOREVER keeps the alert up until dismissed, after which the current screen returns.
			display.setCurrent(alert, display.getCurrent());
		} catch (Exception _ex) {
			Alert alert = new Alert("Info", "Cannot open browser, please "
					+ "visit http://www.zentavo.example to log on to your account.",
					null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			Display display = Display.getDisplay(midlet);
			display.setCurrent(alert, display.getCurrent());
			return;
		}
	}

	/**
	 * Parses one reply. A 200 status whose content type lacks text/plain is read as binary
	 * protocol data; any other reply is read fully as text and thrown as the error message.
	 */
	private void handleResponse(int status, String contentType,
			InputStream responseBody) {
		try {
			DataInputStream dis = new DataInputStream(responseBody);

			if (status == HttpConnection.HTTP_OK
					&& (contentType == null || contentType.indexOf("text/plain") < 0)) {
				if (this.uploading) {
					if (!this.handshakeDone) {
						// Set before parsing, so the next sendRequest in upload writes the score
						// body.
						this.handshakeDone = true;
						// Each readChar consumes two bytes; the short-circuit stops at the first
						// mismatch and throws.
						if ((dis.readChar() != 'S') || (dis.readChar() != 'U')
								|| (dis.readChar() != 'I') || (dis.readChar() != 'R')
								|| (dis.readChar() != 'E') || (dis.readChar() != 'S')
								|| (dis.readChar() != '1'))
							throw new Exception("Failed to save score.");
						this.sessionId = dis.readUTF();
						dis.readFully(this.firstAck);
						dis.readFully(this.secondAck);
					} else {
						if ((dis.readChar() != 'S') || (dis.readChar() != 'U')
								|| (dis.readChar() != 'R') || (dis.readChar() != 'E')
								|| (dis.readChar() != 'S') || (dis.readChar() != '1'))
							throw new Exception("Failed to save score.");
						this.resultTitle = dis.readUTF();
						this.resultMessage = dis.readUTF();
						// A trailing int is read and discarded.
						dis.readInt();
					}
				} else {
					if ((dis.readChar() != 'S') || (dis.readChar() != 'D')
							|| (dis.readChar() != 'R') || (dis.readChar() != 'E')
							|| (dis.readChar() != 'S') || (dis.readChar() != '1'))
						throw new Exception("Failed to download score.");
					// Always ten rows; a shorter reply ends in an EOFException that escapes
					// through sneakyThrow.
					this.scoreNames = new String[10];
					this.scoreValues = new int[10];
					for (int index = 0; index < 10; ++index) {
						this.scoreNames[index] = dis.readUTF();
						this.scoreValues[index] = dis.readInt();
					}
				}
			} else {
				byte[] buffer = new byte[128];
				int offset = 0;

				int read = 0;
				// Reads to end of stream, doubling the buffer each time it fills: 128 bytes, then
				// 256, then 512.
				while ((read = responseBody.read(buffer, offset, buffer.length
						- offset)) != -1) {
					offset += read;
					if (offset == buffer.length) {
						byte[] oldBuffer = buffer;

						buffer = new byte[buffer.length << 1];
						System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
					}
				}

				String string = new String(buffer, 0, offset);

				throw new Exception(string);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Client info layout shared by every request: time in milliseconds, form width and height,
	 * then five system properties as UTF strings.
	 */
	private void writeClientInfo(DataOutputStream dos) {
		try {
			dos.writeLong(new Date().getTime());
			dos.writeInt(getWidth());
			dos.writeInt(getHeight());
			writeProperty(dos, "microedition.configuration");
			writeProperty(dos, "microedition.profiles");
			writeProperty(dos, "microedition.encoding");
			writeProperty(dos, "microedition.jtwi.version");
			writeProperty(dos, "microedition.locale");
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static void writeProperty(DataOutputStream dos, String name)
			throws IOException {
		// A missing or unreadable property is written as an empty string, so the layout always
		// keeps five fields.
		String value = null;
		try {
			value = System.getProperty(name);
		} catch (Exception e) {
		}
		if (value == null)
			dos.writeUTF("");
		else
			dos.writeUTF(value);
	}

	/**
	 * Each pass of the loop opens a connection, POSTs a freshly built body and then either stores
	 * a Location and repeats with it, or hands the reply to form.handleResponse.
	 */
	private static void sendRequest(String url, ScoreForm form) {
		try {
			HttpConnection con = null;
			InputStream is = null;
			OutputStream os = null;
			String redirectUrl = null;
			do {
				redirectUrl = null;
				try {
					con = (HttpConnection) Connector.open(url,
							Connector.READ_WRITE, true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type",
							"application/octet-stream");

					os = con.openOutputStream();
					try {
						if (form.uploading) {
							String stepsDone = "";
							CompressingOutputStream gzip = null;
							DataOutputStream dos = null;
							try {
								gzip = new CompressingOutputStream(os);
								dos = new DataOutputStream(gzip);
							} catch (Exception _ex) {
								throw new Exception("P1");
							}

							// Handshake body: seven-char marker, a random int, then client info.
							if (!form.handshakeDone) {
								dos.writeChar(83);
								dos.writeChar(85);
								dos.writeChar(73);
								dos.writeChar(82);
								dos.writeChar(69);
								dos.writeChar(81);
								dos.writeChar(49);
								dos.writeInt(new Random().nextInt());
								form.writeClientInfo(dos);
							} else {
								try {
									if (form.sessionId == null)
										throw new RuntimeException(
												"SessionID is null.");
									if (form.firstAck == null)
										throw new RuntimeException(
												"ack1 is null.");
									if (form.secondAck == null)
										throw new RuntimeException(
												"ack2 is null.");
									if (form.gameId == null)
										throw new RuntimeException(
												"gameID is null.");

									// stepsDone records each field written, so a failure throws a
									// message showing how far the body got.
									stepsDone += "Start" + '\n';

									dos.writeChar(83);
									dos.writeChar(85);
									dos.writeChar(82);
									dos.writeChar(69);
									dos.writeChar(81);
									dos.writeChar(49);
									stepsDone += "Part1" + '\n';

									dos.writeInt(new Random().nextInt());
									stepsDone += "Part2" + '\n';

									// Score body order must match what the server reads: marker,
									// random int, first ack, session id, game id, subscriber id or
									// empty string, score, second ack, client info.
									dos.write(form.firstAck);
									stepsDone += "Part3" + '\n';

									dos.writeUTF(form.sessionId);
									stepsDone += "Part4" + '\n';

									dos.writeUTF(form.gameId);
									stepsDone += "Part5" + '\n';

									if (form.subscriberId != null)
										dos.writeUTF(form.subscriberId);
									else
										dos.writeUTF("");
									stepsDone += "Part6" + '\n';

									dos.writeInt(form.score);
									stepsDone += "Part7" + '\n';

									dos.write(form.secondAck);
									stepsDone += "Part8" + '\n';

									form.writeClientInfo(dos);
									stepsDone += "Part9" + '\n';
								} catch (Exception _ex) {
									throw new RuntimeException(stepsDone);
								}
							}
							try {
								gzip.finish();
							} catch (Exception _ex) {
								throw new RuntimeException("P3");
							}
						} else {
							// Download bodies are sent uncompressed: marker, game id, client info.
							DataOutputStream dos = new DataOutputStream(os);
							dos.writeChar(83);
							dos.writeChar(68);
							dos.writeChar(82);
							dos.writeChar(69);
							dos.writeChar(81);
							dos.writeChar(49);
							dos.writeUTF(form.gameId);
							form.writeClientInfo(dos);
						}
					} catch (Exception e) {
						throw new RuntimeException("HERE" + '\n'
								+ e.toString());
					}
					// getResponseCode sends the request and returns the reply status.
					int status = con.getResponseCode();
					long length = con.getLength();
					switch (status) {
					// On status 100 the body carries its own status line and headers; they are
					// parsed here and the status they give replaces 100.
					case 100:
						is = new LengthLimitedInputStream(con.openInputStream(), length);
						// Status line and headers are read from the body
						InputStreamReader isr = new InputStreamReader(is);

						Hashtable hdrs = new Hashtable();
						StringBuffer sb = new StringBuffer(50);

						boolean isFirst = true;
						int ch = 0;
						while ((ch = isr.read()) != -1) {
							if (ch == '\n') {
								// Only LF ends a line, so a CR stays in sb; a line of length 0 or
								// 1 is the blank line that ends the headers.
								if (sb.length() > 1) {
									if (isFirst) {
										isFirst = false;
										String firstLine = sb.toString();
										sb.setLength(0);
										// The status is the text between the first two spaces:
										// "HTTP/1.1 200 OK" gives 200.
										int s = firstLine.indexOf(' ');
										int e = firstLine.indexOf(' ', s + 1);
										String httpStatusStr = firstLine.substring(
												s + 1, e);
										try {
											status = Integer
													.parseInt(httpStatusStr);
										} catch (Exception _ex) {
											throw new IOException(
													"Invalid HTTP Status");
										}
									} else {
										String line = sb.toString();
										sb.setLength(0);
										int c = line.indexOf(':');
										if (c > 0) {
											// trim also strips the CR kept before each LF.
											hdrs.put(line.substring(0, c).trim(),
													line.substring(c + 1).trim());
										}
									}
								} else {
									break;
									// repeated CR (2/2 line break), 
									// stop parsing
								}
							} else {
								sb.append((char) ch);
							}
						}
						// A Content-Length from the parsed headers wraps the stream again with
						// that length.
						String contentLength = (String) hdrs.get("Content-Length");
						if (contentLength != null) {
							long parsedContentLength = 0;
							try {
								parsedContentLength = Long
										.parseLong(contentLength);
							} catch (Exception _ex) {
								throw new Exception("Content-Length invalid");
							}
							is = new LengthLimitedInputStream(is, parsedContentLength);
						}
						form.handleResponse(status, getContentType(con, hdrs), is);
						break;
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						// The stream and connection of this pass close in finally, then the loop
						// repeats with this URL.
						redirectUrl = con.getHeaderField("Location");
						if (redirectUrl == null)
							throw new Exception("Location Missing");
						break;
					// Every other status, errors included, goes to handleResponse, which throws
					// for anything but 200.
					default:
						is = new LengthLimitedInputStream(con.openInputStream(), length);
						form.handleResponse(status, getContentType(con, null), is);
					}
				} finally {
					// The streams and connection are closed on every pass, redirect or not. Close
					// failures are ignored.
					try {
						if (is != null)
							is.close();
					} catch (Exception e) {
						is = null;
					}

					try {
						if (os != null)
							os.close();
					} catch (Exception e) {
						os = null;
					}

					if (con != null)
						try {
							con.close();
						} catch (Exception e) {
							con = null;
						}
				}
				if (redirectUrl != null)
					url = redirectUrl;
			} while (redirectUrl != null);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Prefers Real-Content-Type over Content-Type from the body-parsed headers, then
	 * Real-Content-Type from the connection, and finally the connection's own type.
	 */
	private static String getContentType(HttpConnection con, Hashtable hdrs) {
		String contentType = null;

		if (hdrs != null) {
			contentType = (String) hdrs.get("Real-Content-Type");
			if (contentType != null)
				return contentType;

			contentType = (String) hdrs.get("Content-Type");
			if (contentType != null)
				return contentType;
		}

		try {
			contentType = con.getHeaderField("Real-Content-Type");
			if (contentType != null)
				return contentType;
		} catch (IOException e) {
		}

		return con.getType();
	}

	/**
	 * Rethrows the given throwable without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
