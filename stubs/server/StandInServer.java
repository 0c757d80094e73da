// Stand-in for the app's version server and the ad SDK's crash-report server, which can't be had
// here. Run on its own (not built into the app):
//   java stubs/server/StandInServer.java PORT RELEASE.json      (PORT 0 takes a free port)
// GET /version answers the version query with the release file's fields (result, minver, curver,
// chkver, url, urlpro, ads, max_ad_content_rating, notice {message, action}); the file is read again
// on every query. POST /report stores the posted crash report as one line of reports.txt beside the
// release file. Any other path answers 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class StandInServer {
	public static void main(String[] args) throws IOException {
		Path release = Paths.get(args[1]).toAbsolutePath();
		Path reports = release.resolveSibling("reports.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			System.out.println(method + " " + exchange.getRequestURI());
			if (path.equals("/version") && method.equals("GET")) {
				answer(exchange, 200, Files.readAllBytes(release));
			} else if (path.equals("/report") && method.equals("POST")) {
				InputStream in = exchange.getRequestBody();
				String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				Files.write(reports, (report + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				answer(exchange, 200, "stored".getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("StandInServer listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
