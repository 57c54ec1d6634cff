/*
 * Stand-in for the update server, on 127.0.0.1:80 (stubs/hosts points updates.example and
 * firmware.example here). GET /?SN=... answers with the firmware it holds (version, checksum as
 * BleThread.write2light adds it up, download_url), GET /app/?json=... with the newest app version
 * code it holds and the url of its package; both files are served at those urls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public String firmwareVersion;
	public byte[] firmware;
	public int appVersionCode;
	public byte[] app;
	private final HttpServer server;

	public UpdateServer(String firmwareVersion, byte[] firmware, int appVersionCode, byte[] app) throws IOException {
		this.firmwareVersion = firmwareVersion;
		this.firmware = firmware;
		this.appVersionCode = appVersionCode;
		this.app = app;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.equals("/firmware.bin")) {
			send(exchange, firmware, "application/octet-stream");
		} else if (path.equals("/app/package.apk")) {
			send(exchange, app, "application/vnd.android.package-archive");
		} else if (path.startsWith("/app") && query != null && query.startsWith("json=")) {
			send(exchange, String.format("{\"versioncode\":%d,\"url\":\"http://updates.example/app/package.apk\"}",
					appVersionCode).getBytes(StandardCharsets.UTF_8), "application/json");
		} else if (query != null && query.startsWith("SN=")) {
			int checksum = 0;
			for (byte b : firmware)
				checksum += b & 0xFF;
			send(exchange, String.format("[{\"version\":\"%s\",\"checksum\":%d,\"download_url\":\"http://firmware.example/firmware.bin\"}]",
					firmwareVersion, checksum).getBytes(StandardCharsets.UTF_8), "application/json");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
