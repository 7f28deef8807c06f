// Stand-in for the video-link API: java stubs/ZhihuApi.java PORT PAGES answers ?url=U
// with a JSON array of the .mp4 links in the saved page PAGES/<path of U>.html.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class ZhihuApi {

	public static void main(String[] args) throws Exception {
		Pattern mp4 = Pattern.compile("https?://[^\\s\"'<>]+?\\.mp4(?![^\\s\"'<>])");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/letter/api/v1/zhihu.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			Path page = Path.of(args[1], URI.create(query.substring(query.indexOf("url=") + 4)).getPath() + ".html");
			if (!Files.isRegularFile(page)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			StringJoiner links = new StringJoiner(",", "[", "]");
			for (Matcher m = mp4.matcher(Files.readString(page)); m.find(); ) {
				links.add("\"" + m.group() + "\"");
			}
			boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
			exchange.getResponseHeaders().set("Content-Encoding", gzip ? "gzip" : "identity");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
				out.write(links.toString().getBytes("UTF-8"));
			}
		});
		server.start();
	}
}
