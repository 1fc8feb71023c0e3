/*
 * Stand-in for the engine's native filtering proxy angela (not in the sources). It does not proxy
 * web traffic: on 127.0.0.1:20158 it scores texts sent over UDP against the user's word list
 * (<dataDir>/userbadwords.txt), keeps the flagged ones in its log and serves that log, the log
 * count and the exit command over TCP. Started as stubs/angela <dataDir> <externalDir>, or inside a
 * JVM with start(). See README.md, "Stand-ins".
 */
package engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Angela {
	static final int PORT = 20158;
	static final int FLAG_SCORE = 4;

	private final File dataDir;
	private final ServerSocket listener;
	private final DatagramSocket udp;
	/** flagged texts as HTML lines; all arrive over UDP in UTF-8 */
	private final List<String> log = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		new Angela(new File(args[0])).serveHttp();
		System.exit(0);
	}

	/** Starts angela on threads of this JVM; stop() or /exitangela ends it. */
	public static Angela start(File dataDir) throws IOException {
		Angela angela = new Angela(dataDir);
		angela.thread(new Runnable() {
			public void run() {
				angela.serveHttp();
			}
		});
		return angela;
	}

	Angela(File dataDir) throws IOException {
		this.dataDir = dataDir;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(local, PORT));
		udp = new DatagramSocket(new InetSocketAddress(local, PORT));
		thread(new Runnable() {
			public void run() {
				serveUdp();
			}
		});
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
		udp.close();
	}

	private void thread(Runnable r) {
		Thread t = new Thread(r, "angela");
		t.setDaemon(true);
		t.start();
	}

	/** Each packet: 0x35 0x78 0x39 0x64, payload length, packet id, UTF-8 text; the reply echoes the header and adds the score. */
	void serveUdp() {
		byte[] buf = new byte[65536];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				ByteBuffer req = ByteBuffer.wrap(buf, 0, p.getLength());
				if (p.getLength() < 12 || req.getInt(0) != 0x35783964)
					continue;
				int len = Math.min(req.getInt(4), p.getLength() - 12);
				String text = new String(buf, 12, len, StandardCharsets.UTF_8);
				int score = score(text);
				if (score > FLAG_SCORE) {
					synchronized (log) {
						log.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "<br/>");
					}
				}
				byte[] answer = ByteBuffer.allocate(16).put(buf, 0, 12).putInt(score).array();
				udp.send(new DatagramPacket(answer, 16, p.getSocketAddress()));
			} catch (IOException e) {
				// socket closed
			}
		}
	}

	/** The sum of the levels of the user's words that the text contains. */
	int score(String text) {
		int score = 0;
		File words = new File(dataDir, "userbadwords.txt");
		if (!words.exists())
			return 0;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(words), "GBK"))) {
			for (String line; (line = r.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] wordLevel = line.split("-");
				int level = 5;
				if (wordLevel.length == 2) {
					try {
						level = Integer.parseInt(wordLevel[1].trim());
					} catch (NumberFormatException e) {
						level = 5;
					}
				}
				if (text.contains(wordLevel[0]))
					score += level;
			}
		} catch (IOException e) {
			return 0;
		}
		return score;
	}

	void serveHttp() {
		while (!listener.isClosed()) {
			try (Socket s = listener.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = in.readLine();
				for (String h = requestLine; h != null && !h.isEmpty(); h = in.readLine()) {
					// headers are not used
				}
				String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
				String path = parts.length > 1 ? parts[1].replaceFirst("^[a-z]+://[^/]*", "") : "";
				answer(s.getOutputStream(), path);
			} catch (IOException e) {
				// listener closed or client gone
			}
		}
		stop();
	}

	private void answer(OutputStream out, String path) throws IOException {
		String body;
		String charset = "UTF-8";
		if (path.equals("/exitangela")) {
			stop();
			return;
		} else if (path.equals("/showlognum")) {
			synchronized (log) {
				body = String.valueOf(log.size());
			}
		} else if (path.equals("/showlog-utf8")) {
			synchronized (log) {
				body = String.join("\n", log);
			}
		} else if (path.equals("/showlog-gbk") || path.equals("/showlog-big5")) {
			body = ""; // no text arrives in these charsets here
			charset = path.endsWith("gbk") ? "GBK" : "Big5";
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		byte[] content = body.getBytes(Charset.forName(charset));
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=" + charset + "\r\nContent-Length: "
				+ content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
	}
}
