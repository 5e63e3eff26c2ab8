// Stand-in for the operator's download server (host side, not part of the MIDlet):
// serves one small file at /file on 127.0.0.1.
//   java -cp target/classes StubServer [port [file]]   prints the URL for -Ddownload.url=
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {
	public static final String URL_SETTING = "download.url";

	private HttpServer server;
	private byte[] body;

	public StubServer(int port, byte[] body) throws IOException {
		this.body = body;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/file", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		byte[] data = "stand-in download\n".getBytes("UTF-8");
		if (args.length > 1) {
			File f = new File(args[1]);
			data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int off = 0;
				while (off < data.length) {
					off += in.read(data, off, data.length - off);
				}
			} finally {
				in.close();
			}
		}
		StubServer s = new StubServer(port, data);
		System.out.println("-D" + URL_SETTING + "=" + s.getUrl());
	}
}
