/*
 * Stand-in for the score server, which cannot be had here. It speaks the protocol that ScoreForm
 * writes and reads, keeps the scores in memory, and forgets them when it stops.
 *
 * Run: java stubs/ScoreServer.java [port]   (port 8080 unless given; listens on localhost)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {
	/** The name that a score uploaded with no subscriber id is listed under. */
	static final String NO_NAME = "Player";

	private final SecureRandom random = new SecureRandom();
	/** Session id to its two acks, from the handshake until the score is sent. */
	private final Map<String, byte[][]> sessions = new HashMap<String, byte[][]>();
	/** Game id to its scores, each {name, score}, best first. */
	private final Map<String, List<Object[]>> scores = new HashMap<String, List<Object[]>>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Score server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Starts the stand-in on localhost; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (path.endsWith("/UploadScoreInit.ashx"))
				uploadInit(new DataInputStream(new GZIPInputStream(exchange.getRequestBody())), out);
			else if (path.endsWith("/UploadScore.ashx"))
				upload(new DataInputStream(new GZIPInputStream(exchange.getRequestBody())), out);
			else if (path.endsWith("/DownloadScore.ashx"))
				download(new DataInputStream(exchange.getRequestBody()), out);
			else
				throw new IOException("Unknown request " + path);
			reply = bytes.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
		} catch (IOException e) {
			reply = ("Bad request: " + e.getMessage()).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(400, reply.length);
		}
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private synchronized void uploadInit(DataInputStream in, DataOutputStream out) throws IOException {
		expectMarker(in, "SUIREQ1");
		in.readInt();
		readClientInfo(in);

		String sessionId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		byte[][] acks = new byte[2][16];
		random.nextBytes(acks[0]);
		random.nextBytes(acks[1]);
		sessions.put(sessionId, acks);

		out.writeChars("SUIRES1");
		out.writeUTF(sessionId);
		out.write(acks[0]);
		out.write(acks[1]);
	}

	private synchronized void upload(DataInputStream in, DataOutputStream out) throws IOException {
		expectMarker(in, "SUREQ1");
		in.readInt();
		byte[] firstAck = new byte[16];
		in.readFully(firstAck);
		String sessionId = in.readUTF();
		String gameId = in.readUTF();
		String subscriberId = in.readUTF();
		int score = in.readInt();
		byte[] secondAck = new byte[16];
		in.readFully(secondAck);
		readClientInfo(in);

		byte[][] acks = sessions.get(sessionId);
		if (acks == null || !Arrays.equals(acks[0], firstAck) || !Arrays.equals(acks[1], secondAck))
			throw new IOException("no handshake for this session");
		sessions.remove(sessionId);

		List<Object[]> list = scoresOf(gameId);
		int rank = 0;
		while (rank < list.size() && ((Integer) list.get(rank)[1]).intValue() >= score)
			rank++;
		list.add(rank, new Object[] { subscriberId.length() == 0 ? NO_NAME : subscriberId, Integer.valueOf(score) });

		out.writeChars("SURES1");
		out.writeUTF("Score Saved");
		out.writeUTF("Your score of " + score + " is number " + (rank + 1) + " of " + list.size() + ".");
		out.writeInt(rank + 1);
	}

	private synchronized void download(DataInputStream in, DataOutputStream out) throws IOException {
		expectMarker(in, "SDREQ1");
		String gameId = in.readUTF();
		readClientInfo(in);

		List<Object[]> list = scoresOf(gameId);
		out.writeChars("SDRES1");
		for (int i = 0; i < 10; i++) {
			out.writeUTF(i < list.size() ? (String) list.get(i)[0] : "");
			out.writeInt(i < list.size() ? ((Integer) list.get(i)[1]).intValue() : 0);
		}
	}

	private List<Object[]> scoresOf(String gameId) {
		List<Object[]> list = scores.get(gameId);
		if (list == null) {
			list = new ArrayList<Object[]>();
			scores.put(gameId, list);
		}
		return list;
	}

	/** The markers are written as two-byte chars. */
	private static void expectMarker(DataInputStream in, String marker) throws IOException {
		for (int i = 0; i < marker.length(); i++) {
			if (in.readChar() != marker.charAt(i))
				throw new IOException("expected " + marker);
		}
	}

	/** A timestamp, width, height, then five UTF strings. */
	private static void readClientInfo(DataInputStream in) throws IOException {
		in.readLong();
		in.readInt();
		in.readInt();
		for (int i = 0; i < 5; i++)
			in.readUTF();
	}
}
