package com.evvovan.oesocketserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The server's classes started behind the licence check, wired as Main wires them, on a 127.0.0.1
 * port of the system's choosing, with the stand-in engine; and a client that frames requests.
 */
public class TestServer implements AutoCloseable {

	public final EngineFactory engines;
	public final int port;

	public TestServer(Properties props, int debugLevel, String localArg) throws IOException {
		Main.connections = new ArrayList();
		Main.phantoms = new ArrayList();
		ServerSocketChannel listener = Main.serverChannel = ServerSocketChannel.open();
		listener.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		port = listener.socket().getLocalPort();
		Main.mainEngine = new OEngine();
		Main.mainEngine.init();
		engines = Main.engineCache = new EngineFactory(Integer.valueOf(props.getProperty("MaxEngines", "10")),
				Integer.valueOf(props.getProperty("IdleTimeout", "15")), debugLevel, props);

		String startupCommand = props.getProperty("AutoStart", "");
		if (!startupCommand.equals(""))
			new ClientSession(engines, debugLevel, props, localArg).runStartupCommand(startupCommand);

		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					SocketChannel channel = listener.accept();
					ServerConnectionThread connection = new ServerConnectionThread(channel, engines, props, debugLevel, localArg);
					connection.start();
					Main.connections.add(connection);
				}
			} catch (IOException e) {
				// the listener was closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public Client connect() throws IOException {
		return new Client(new Socket("127.0.0.1", port));
	}

	/** waits for every phantom session started so far to end */
	public void joinPhantoms() throws InterruptedException {
		for (Object phantom : new ArrayList(Main.phantoms))
			((Thread)phantom).join(10000);
	}

	public void close() {
		Main.shutdown();
	}

	public static class Client implements AutoCloseable {
		private final Socket socket;
		private final DataInputStream in;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
		}

		/** sends the fields as one request and gives the reply's text */
		public String request(String... fields) throws IOException {
			String body = String.join("\u0001", fields);
			socket.getOutputStream().write((String.format("%08d", body.length()) + body).getBytes(StandardCharsets.ISO_8859_1));
			byte[] header = new byte[8];
			in.readFully(header);
			byte[] reply = new byte[Integer.parseInt(new String(header, StandardCharsets.ISO_8859_1))];
			in.readFully(reply);
			return new String(reply, StandardCharsets.ISO_8859_1);
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
