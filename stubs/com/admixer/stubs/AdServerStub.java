/*
 * Runs on the JDK's built-in HttpServer, where port 0 lets the system pick a free port; the
 * request log is guarded by the object's lock, so requests() returns a consistent copy.
 */
package com.admixer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad server, on 127.0.0.1. GET /sdk/NAME answers the text last set for NAME by
 * answer(), else the file NAME.json in the folder given, else 404. Every request's path and query
 * is kept, in order.
 */
public class AdServerStub {
	final HttpServer server;
	final File folder;
	final Map<String, String> answers = new ConcurrentHashMap<>();
	final List<String> requests = new ArrayList<>();

	public AdServerStub(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdk/", this::handle);
		server.start();
	}

	/** The address of /sdk/NAME on this server. */
	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/" + name;
	}

	/** Sets the answer for NAME; null takes it back. */
	public void answer(String name, String text) {
		if (text == null)
			answers.remove(name);
		else
			answers.put(name, text);
	}

	/** The requests so far, each as path?query. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		synchronized (this) {
			requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		}
		String name = uri.getPath().substring("/sdk/".length());
		String text = answers.get(name);
		File file = new File(folder, name + ".json");
		if (text == null && folder != null && file.isFile())
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

		byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
