/*
 * Stand-in for the form server that the scm commands talk to; the real one can't be had here.
 * It serves, from the files of a data folder, only the REST calls that the commands make, behind
 * HTTP Basic auth. The query parameter taggedLibs is accepted and ignored.
 *
 *   java stubs/FormServerStub.java <data-folder> [port] [user] [password]
 *
 * The port defaults to 9080 (where `scm connect localhost` goes), the user and password to demo.
 * Data folder layout: orgs/<org>/<project>/** are a project's files, the other files under
 * orgs/<org>/ its org libs, releases/** the release libs; a design's files lie under
 * orgs/<org>/<project>/<formType>/<formName>/<version>/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FormServerStub {
	private static final String REST = "/secure/rest/";

	private final Path data;

	private final String authorization;

	private FormServerStub(final Path data, final String user, final String password) {
		this.data = data.toAbsolutePath().normalize();
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(final String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/FormServerStub.java <data-folder> [port] [user] [password]");
			System.exit(2);
		}
		final HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9080,
				args.length > 2 ? args[2] : "demo", args.length > 3 ? args[3] : "demo");
		System.out.println("form server stand-in on http://localhost:" + server.getAddress().getPort() + "/ serving " + args[0]);
	}

	/** Starts the stand-in on the loopback address; port 0 takes a free one. */
	public static HttpServer start(final Path data, final int port, final String user, final String password) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new FormServerStub(data, user, password)::handle);
		server.start();
		return server;
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"form server\"");
				send(exchange, 401, "not authorized");
				return;
			}
			final String path = exchange.getRequestURI().getPath();
			final String rest = path.contains(REST) ? path.substring(path.indexOf(REST) + REST.length()) : "";
			final List<String> query = Arrays.asList(String.valueOf(exchange.getRequestURI().getQuery()).split("&"));
			final String[] parts = rest.split("/");
			final boolean status = "status".equals(parts[parts.length - 1]);
			if ("form-design-version/v1/connect".equals(rest)) {
				send(exchange, 200, "connected");
			} else if (rest.startsWith("project-resource/v1/") || rest.startsWith("design-resource/v1/")) {
				resource(exchange, rest.substring(rest.indexOf("/v1/") + 4));
			} else if (rest.startsWith("project/v1/") && parts.length == (status ? 5 : 4)) {
				project(exchange, parts[2], parts[3], status, query.contains("orgLibs=true"), query.contains("releaseLibs=true"));
			} else if (rest.startsWith("form-design-version/v1/") && parts.length == (status ? 8 : 7)) {
				final Path design = data.resolve(Paths.get("orgs", Arrays.copyOfRange(parts, 2, 7))).normalize();
				if (!design.startsWith(data) || !Files.isDirectory(design)) {
					send(exchange, 404, "no such design: " + String.join("/", Arrays.copyOfRange(parts, 2, 7)));
				} else {
					reply(exchange, files(design, design), status);
				}
			} else {
				send(exchange, 404, "no such resource: " + path);
			}
		} catch (final IOException | RuntimeException e) {
			send(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	/** A key is the file's path in the data folder; GET sends, POST creates, PUT replaces, DELETE deletes. */
	private void resource(final HttpExchange exchange, final String key) throws IOException {
		final Path file = data.resolve(key).normalize();
		if (!file.startsWith(data) || file.equals(data)) {
			send(exchange, 403, "key outside the data folder: " + key);
			return;
		}
		final String method = exchange.getRequestMethod();
		if ("POST".equals(method)) {
			if (Files.exists(file)) {
				send(exchange, 409, "already exists: " + key);
				return;
			}
			Files.createDirectories(file.getParent());
		} else if (!Files.isRegularFile(file)) {
			send(exchange, 404, "no such file: " + key);
			return;
		}
		switch (method) {
		case "GET":
			send(exchange, 200, Files.readAllBytes(file));
			break;
		case "POST":
		case "PUT":
			Files.write(file, exchange.getRequestBody().readAllBytes());
			send(exchange, 200, "saved: " + key);
			break;
		case "DELETE":
			Files.delete(file);
			send(exchange, 200, "deleted: " + key);
			break;
		default:
			send(exchange, 405, "method not allowed: " + method);
		}
	}

	/** The status holds the project's files, its org libs and the release libs; the zip the libs asked for. */
	private void project(final HttpExchange exchange, final String org, final String project, final boolean status,
			final boolean orgLibs, final boolean releaseLibs) throws IOException {
		final Path orgDir = data.resolve(Paths.get("orgs", org)).normalize();
		final Path projectDir = orgDir.resolve(project).normalize();
		if (!projectDir.startsWith(data.resolve("orgs")) || !Files.isDirectory(projectDir)) {
			send(exchange, 404, "no such project: " + org + "/" + project);
			return;
		}
		final Map<String, Path> files = files(data, projectDir);
		if (status || orgLibs) {
			files(data, orgDir).forEach((key, file) -> {
				if (!file.startsWith(projectDir)) {
					files.put(key, file);
				}
			});
		}
		if (status || releaseLibs) {
			files.putAll(files(data, data.resolve("releases")));
		}
		reply(exchange, files, status);
	}

	/** The regular files under folder, keyed by their path relative to base with '/' separators. */
	private static Map<String, Path> files(final Path base, final Path folder) throws IOException {
		final Map<String, Path> files = new TreeMap<>();
		if (Files.isDirectory(folder)) {
			try (Stream<Path> walk = Files.walk(folder)) {
				walk.filter(Files::isRegularFile).forEach(file -> files.put(base.relativize(file).toString().replace('\\', '/'), file));
			}
		}
		return files;
	}

	/** Sends a JSON object of key to lowercase hex MD5, or a zip with one entry per key. */
	private static void reply(final HttpExchange exchange, final Map<String, Path> files, final boolean status) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (status) {
			final StringBuilder json = new StringBuilder();
			for (final Map.Entry<String, Path> entry : files.entrySet()) {
				json.append(json.length() == 0 ? "{" : ",").append(quote(entry.getKey())).append(':').append(quote(md5(entry.getValue())));
			}
			body.writeBytes((json.length() == 0 ? "{}" : json.append('}').toString()).getBytes(StandardCharsets.UTF_8));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			try (ZipOutputStream zip = new ZipOutputStream(body)) {
				for (final Map.Entry<String, Path> entry : files.entrySet()) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
					zip.write(Files.readAllBytes(entry.getValue()));
					zip.closeEntry();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
		}
		send(exchange, 200, body.toByteArray());
	}

	private static String quote(final String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static String md5(final Path file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(final HttpExchange exchange, final int code, final String message) throws IOException {
		send(exchange, code, message.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final HttpExchange exchange, final int code, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
