/*
 * Stand-in for the app's download servers (map site, app-update site, what's-new page), written
 * for this project from the app's requests: a plain JDK HTTP server that serves one folder.
 */
package mapsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's download servers (the map site with its size and date CGIs, the app
 * update site and the what's-new page), which live under placeholder .example hosts. A plain
 * HTTP server on this machine that serves one folder for all of those hosts (the request's
 * path is looked up under the folder; the host is not used):
 * <ul>
 * <li>a folder: an HTML index, one {@code <a href>} link per entry (folders end with "/") in a
 *     {@code <pre>}, each followed by the entry's date yyyy-MM-dd and size;</li>
 * <li>a file: its bytes (the query string, the device hash, is ignored);</li>
 * <li>{@code /cgi-bin/uncompressedSize.cgi?path=P}: P's byte count;</li>
 * <li>{@code /cgi-bin/modificationDate.cgi?path=P}: P's modification date, yyyy-MM-dd.</li>
 * </ul>
 * The app reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * <p>Start: {@code java stubs/mapsite/MapServer.java ROOT PORT}
 */
public class MapServer {

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(root, exchange);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "MapServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	static void answer(File root, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.startsWith("/cgi-bin/") && query != null && query.startsWith("path=")) {
			File file = new File(root, query.substring(5));
			if (!file.isFile()) {
				send(exchange, 404, "text/plain", "no such file\n".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/cgi-bin/uncompressedSize.cgi")) {
				send(exchange, 200, "text/plain", (file.length() + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/cgi-bin/modificationDate.cgi")) {
				send(exchange, 200, "text/plain", (date(file) + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "no such script\n".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		File file = new File(root, path);
		if (path.contains("..") || !file.exists()) {
			send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
		} else if (file.isDirectory()) {
			send(exchange, 200, "text/html; charset=utf-8", index(file).getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] bytes = Files.readAllBytes(file.toPath());
			String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
			if (type == null)
				type = URLConnection.guessContentTypeFromName(file.getName());
			send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
		}
	}

	static String index(File folder) {
		File[] entries = folder.listFiles();
		Arrays.sort(entries);
		StringBuilder html = new StringBuilder("<html><body><pre>\n");
		for (File entry : entries) {
			String name = entry.getName().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
					+ (entry.isDirectory() ? "/" : "");
			html.append("<a href=\"").append(name).append("\">").append(name).append("</a>  ")
					.append(date(entry)).append("  ").append(entry.isDirectory() ? "-" : entry.length()).append('\n');
		}
		return html.append("</pre></body></html>\n").toString();
	}

	static String date(File file) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/mapsite/MapServer.java ROOT PORT");
			System.exit(2);
		}
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
