/*
 * Stand-in for the vendor's content server, which can't be had here. It answers the requests
 * that the app sends to server.example and www.vendor.example (http, port 80) and to
 * apps-server.example (https, port 443), from the files of a data folder:
 *   DIR/<appname>/version       the content version
 *   DIR/<appname>/media/...     the media files that are listed, sized and sent
 *   DIR/<appname>/Archive.zip   sized (filesize2) and hashed (md52)
 *   DIR/info.xml, DIR/categories.xml, DIR/apps.xml   the info, categories and apps lists
 * A missing file is answered with 404 and no body. stubs/hosts points the three names at
 * 127.0.0.1 (-Djdk.net.hosts.file) and stubs/server.p12 (password "standin") is the https key and
 * the client's trust store.
 * Run on its own: java stubs/ContentServer.java DIR
 */
package com.dalrilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer implements HttpHandler {
	private final File m_dir;
	private HttpServer m_http;
	private HttpsServer m_https;

	private ContentServer(File dir) {
		m_dir = dir;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("content server stand-in serving " + args[0] + " on 127.0.0.1:80 and :443");
	}

	public static ContentServer start(File dir) throws Exception {
		ContentServer server = new ContentServer(dir);
		server.m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.m_https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server.m_https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { server.m_http, server.m_https }) {
			s.createContext("/apprequests/", server);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		return server;
	}

	public void stop() {
		m_http.stop(0);
		m_https.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String script = ex.getRequestURI().getPath().substring("/apprequests/".length());
			File app = new File(m_dir, form.getOrDefault("appname", ""));
			String request = form.getOrDefault("request", "");
			switch (script) {
			case "android.php":
				android(ex, app, request, form);
				break;
			case "content.php":
				if (request.equals("md52")) {
					reply(ex, md5(new File(app, "Archive.zip")));
				} else {
					notFound(ex);
				}
				break;
			case "info.php":
				reply(ex, new File(m_dir, "info.xml"));
				break;
			case "categories.php":
				reply(ex, new File(m_dir, "categories.xml"));
				break;
			case "apps.php":
				reply(ex, new File(m_dir, "apps.xml"));
				break;
			default:
				notFound(ex);
			}
		} catch (IOException e) {
			notFound(ex);
		} finally {
			ex.close();
		}
	}

	private void android(HttpExchange ex, File app, String request, Map<String, String> form) throws IOException {
		File media = new File(app, "media");
		switch (request) {
		case "version":
			reply(ex, new File(app, "version"));
			break;
		case "list":
			String[] names = media.list();
			if (names == null) {
				notFound(ex);
				return;
			}
			Arrays.sort(names);
			StringBuilder list = new StringBuilder();
			for (String name : names) {
				// vocals files are for devices that play music and vocals apart (singlemedia=0)
				if (!name.startsWith("vocals") || "0".equals(form.get("singlemedia"))) {
					list.append(name).append('\n');
				}
			}
			reply(ex, list.toString());
			break;
		case "filesize":
			reply(ex, Long.toString(Files.size(mediaFile(media, form))));
			break;
		case "getfile":
			reply(ex, mediaFile(media, form));
			break;
		case "filesize2":
			reply(ex, Long.toString(Files.size(new File(app, "Archive.zip").toPath())));
			break;
		default:
			notFound(ex);
		}
	}

	private static java.nio.file.Path mediaFile(File media, Map<String, String> form) {
		return new File(media, form.getOrDefault("filename", "")).toPath();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String md5(File f) throws IOException {
		try {
			byte[] sum = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
			StringBuilder hex = new StringBuilder();
			for (byte b : sum) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange ex, File f) throws IOException {
		reply(ex, f.toPath());
	}

	private static void reply(HttpExchange ex, java.nio.file.Path p) throws IOException {
		// readAllBytes fails for a missing file or a folder, which is answered with 404
		reply(ex, Files.readAllBytes(p));
	}

	private static void reply(HttpExchange ex, String text) throws IOException {
		reply(ex, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(404, -1);
	}
}
