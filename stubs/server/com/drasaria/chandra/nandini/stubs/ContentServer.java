/*
 * STAND-IN for the remote content host the app's playlists point at (a podcast/file web server and
 * a Shoutcast radio server). It serves, from files under a root folder (stubs/content), the remote
 * audio files, the podcast feed (feed.xml), the Shoutcast status page (7.html) and, at /stream, a
 * live-stream stand-in (the audio bytes of stream.wav). Runs on this machine only (127.0.0.1).
 *
 *     java -cp target/test-classes com.drasaria.chandra.nandini.stubs.ContentServer [port] [root]
 *
 * Default port 8765, default root stubs/content.
 */
package com.drasaria.chandra.nandini.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContentServer implements HttpHandler
{
	private final HttpServer server;
	private final Path root;

	private ContentServer(HttpServer server, File root)
	{
		this.server = server;
		this.root = root.toPath().toAbsolutePath().normalize();
	}

	/** Starts serving root on 127.0.0.1:port (0 picks a free port, see getPort()). */
	public static ContentServer start(int port, File root) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ContentServer contentServer = new ContentServer(server, root);
		server.createContext("/", contentServer);
		server.start();
		return contentServer;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try {
			String path = exchange.getRequestURI().getPath();
			// The live stream: audio bytes under a path without a file name extension.
			Path file = "/stream".equals(path) ? root.resolve("stream.wav") : root.resolve(path.substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".xml")) {
			return "application/rss+xml";
		} else if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File root = new File(args.length > 1 ? args[1] : "stubs/content");
		ContentServer server = start(port, root);
		System.out.println("Content stand-in serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort() + "/");
	}
}
