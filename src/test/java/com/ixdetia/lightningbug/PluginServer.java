/*
 * Serves plugin files over HTTP to tests, using the JDK's built-in HTTP server bound to the host,
 * port and path parsed from HOST. Every request bumps the shared requests counter, then the part
 * of the path after the base picks the body through content: the directory file is sent as is, and
 * adunits.zip or a folder's zip is built in memory on each request. A null body becomes a 404 with
 * no body; otherwise a 200 is sent with the exact byte length. The constructor starts serving, and
 * close stops at once, so use it in try-with-resources.
 */
package com.ixdetia.lightningbug;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves stubs/pluginserver as the plugin file server does (see serve.sh), in the test's own
 * process, at the base that the system property lightningbug.pluginHost names (set in pom.xml):
 * directory.xml, adunits.zip and one zip for each plain plugin folder, with Content-Length.
 */
public class PluginServer implements AutoCloseable {
	/**
	 * Read once when the class loads; the constructor parses it as a URI whose host, port and path
	 * become the bind address and the handled context.
	 */
	public static final String HOST = System.getProperty("lightningbug.pluginHost");
	/**
	 * Relative paths, so they resolve against the working directory the tests run in.
	 */
	private static final File PLUGINS = new File("stubs/pluginserver/plugins");
	private static final File DIRECTORY = new File("src/main/assets/plugins/directory.xml");

	private final HttpServer server;
	/**
	 * Public so a test can count how many fetches reached the server; atomic because the handler
	 * runs on the server's thread, not the test's.
	 */
	public final AtomicInteger requests = new AtomicInteger();

	public PluginServer() throws IOException {
		URI base = URI.create(HOST);
		// A backlog of 0 lets the system pick its default queue length.
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext(base.getPath(), exchange -> {
			requests.incrementAndGet();
			// Strips the base path to get the file name: with a base path of /p/, a request for
			// /p/x.zip gives x.zip.
			String name = exchange.getRequestURI().getPath().substring(base.getPath().length());
			byte[] body = content(name);
			// A length of -1 tells HttpServer there is no body; a real length is sent as
			// Content-Length rather than chunked.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			// Closing ends the exchange on both paths, including the 404 one where no response
			// stream was opened.
			exchange.close();
		});
		server.start();
	}

	/**
	 * Maps a requested name to response bytes, or null when nothing matches.
	 */
	private static byte[] content(String name) throws IOException {
		if (name.equals("directory.xml"))
			return Files.readAllBytes(DIRECTORY.toPath());
		if (name.equals("adunits.zip")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				// Takes each plugin folder's icon named after the folder; add skips it when no
				// such file exists, so a folder without an icon is fine.
				for (File folder : PLUGINS.listFiles())
					add(zip, new File(folder, folder.getName() + ".png"));
				// Also bundles the icons beside the directory file whose names are 36 lowercase
				// hex digits or hyphens followed by .png.
				for (File icon : DIRECTORY.getParentFile().listFiles((dir, file) -> file.matches("[0-9a-f-]{36}\\.png")))
					add(zip, icon);
			}
			return bytes.toByteArray();
		}
		// For "abc.zip" the folder is plugins/abc; the endsWith check below rejects names that
		// only contain ".zip" somewhere else.
		File folder = new File(PLUGINS, name.replace(".zip", ""));
		if (!name.endsWith(".zip") || !folder.isDirectory())
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Flat zip of the folder's top level only; subfolders fail isFile in add and are
			// skipped.
			for (File file : folder.listFiles())
				add(zip, file);
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes one entry under the file's bare name; anything that is not a regular file is ignored.
	 */
	private static void add(ZipOutputStream zip, File file) throws IOException {
		if (!file.isFile())
			return;
		zip.putNextEntry(new ZipEntry(file.getName()));
		zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
	}

	@Override
	public void close() {
		// A delay of 0 stops without waiting for exchanges still in progress.
		server.stop(0);
	}
}
