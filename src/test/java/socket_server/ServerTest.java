/*
 * Runs the real server in-process on a free port with its console output captured and checks it
 * over sockets: commands from an application connection reaching device connections with the same
 * number, packets forwarded to applications, malformed lines rejected, the Log_data switch and
 * database storage. Most checks either read the server's reply line or poll the captured log
 * through await.
 */
package socket_server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

	static ByteArrayOutputStream log = new ByteArrayOutputStream();
	static Properties settings = new Properties();
	static int port;

	/**
	 * A client connection that sends its first line on construction; reads time out after 5
	 * seconds, so a missing reply fails the test instead of hanging it.
	 */
	static class Client extends Socket {
		BufferedReader reader;

		Client(String line) throws IOException {
			super("localhost", port);
			setSoTimeout(5000);
			reader = new BufferedReader(new InputStreamReader(getInputStream()));
			send(line);
		}

		void send(String line) throws IOException {
			getOutputStream().write((line + "\n").getBytes());
		}

		String read() throws IOException {
			return reader.readLine();
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// Binding port 0 picks a free port, which is released when the try block closes so the
		// server can bind it; the stored properties keep the database settings but force logging
		// and database use on.
		try (ServerSocket free = new ServerSocket(0); FileInputStream in = new FileInputStream("server.properties")) {
			port = free.getLocalPort();
			settings.load(in);
		}
		settings.setProperty("Port", String.valueOf(port));
		settings.setProperty("Log_data", "true");
		settings.setProperty("Use_DataBase", "true");
		File file = File.createTempFile("server", ".properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		// The server's log thread prints to System.out, so redirecting it here lets awaitLog
		// search every log line.
		System.setOut(new PrintStream(log, true));
		Thread server = new Thread(() -> {
			try {
				Server.main(new String[] {file.getPath()});
			} catch (Exception e) {
			}
		});
		server.setDaemon(true);
		server.start();
		// Server.main blocks in accept, so readiness is detected by a connection succeeding.
		await(() -> {
			new Socket("localhost", port).close();
			return true;
		});
	}

	/**
	 * Polls up to 50 times, 100 ms apart, about 5 seconds in all; an exception counts as not yet
	 * met, and on timeout the test fails showing the whole captured log.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 50; i++) {
			try {
				if (condition.call()) return;
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		fail("condition not met; log:\n" + log);
	}

	static void awaitLog(String text) throws Exception {
		await(() -> log.toString().contains(text));
	}

	@Test
	void deviceGetsTheCommandsOfItsImei() throws Exception {
		try (Client device = new Client("{100,55.75,37.61"); Client device2 = new Client("{100,55.76,37.62")) {
			assertEquals("COMMAND:;", device.read());
			assertEquals("COMMAND:;", device2.read());
			try (Client application = new Client("{100/COMMAND:RESET;/1")) {
				assertEquals("COMMAND:;", application.read());
				assertEquals("COMMAND:RESET;", device.read());
				assertEquals("COMMAND:RESET;", device2.read());
			}
		}
		try (Client application = new Client("{101/COMMAND:STOP;/1")) {
			assertEquals("COMMAND:;", application.read());
			awaitLog("No device, delete command: COMMAND:STOP;");
		}
	}

	@Test
	void commandOlderThanFiveSecondsIsRemoved() throws Exception {
		BlockingQueue <String> log_queue = new LinkedBlockingQueue<String>();
		// The parser is called directly, so no request queue is needed; the packet time lies 5100
		// ms in the past, just beyond five seconds.
		DataParserApp parser = new DataParserApp(null, log_queue, 0, new RequestProcessor[8000], new boolean[8000]);
		parser.SendPacketToDevices(new String[] {"{102/COMMAND:RESET;/1", String.valueOf(System.currentTimeMillis() - 5100)});
		assertTrue(log_queue.poll(1, TimeUnit.SECONDS).startsWith("Remove command: COMMAND:RESET;"));
	}

	@Test
	void applicationGetsThePacketsOfItsDevices() throws Exception {
		try (Client application = new Client("{200-201/COMMAND:;/0")) {
			assertEquals("COMMAND:;", application.read());
			// Device 201 lies inside the application's range 200-201, so its packet is forwarded;
			// 202 lies outside, so its packet is dropped with a log line.
			try (Client device = new Client("{201,55.75,37.61"); Client other = new Client("{202,55.75,37.61")) {
				assertEquals("COMMAND:;", device.read());
				assertEquals("{201,55.75,37.61", application.read());
				awaitLog("No App, delete packet: {202,55.75,37.61");
			}
		}
	}

	@Test
	void badPacketClosesTheConnectionAndFreesItsSlot() throws Exception {
		for (String line : new String[] {"55.75,37.61", ""}) {
			try (Client client = new Client(line)) {
				assertNull(client.read());
				awaitLog("Socket port: " + client.getLocalPort() + " closed");
			}
		}
		// The count only returns to zero once every session opened by the tests has been released
		// through the slot-clearing thread.
		await(() -> Server.clientCount == 0);
	}

	@Test
	void logDataSwitchesPacketLogging() throws Exception {
		int local_port;
		try (Client device = new Client("{300,55.75,37.61")) {
			assertEquals("COMMAND:;", device.read());
			Server.Log_data = false;
			device.send("{301,55.75,37.61");
			assertEquals("COMMAND:;", device.read());
			local_port = device.getLocalPort();
		}
		// Waiting for the close line lets the session finish logging before the checks; the
		// finally restores packet logging for the other tests.
		try {
			awaitLog("Socket port: " + local_port + " closed");
		} finally {
			Server.Log_data = true;
		}
		assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Session \\S+, received: \\{300,").matcher(log.toString()).find());
		assertTrue(log.toString().contains("send: COMMAND:;"));
		assertFalse(log.toString().contains("{301,"));
	}

	@Test
	void devicePacketsAreStoredInTheDataBase() throws Exception {
		// A prefix from the current time keeps rows from earlier runs out of the LIKE query.
		String imei = "{" + System.currentTimeMillis();
		try (Client application = new Client(imei + "/COMMAND:SAVE;/1"); Client device = new Client(imei + "1,55.75,37.61")) {
			assertEquals("COMMAND:;", application.read());
			device.send(imei + "1,55.76,37.62");
			assertEquals("COMMAND:;", device.read());
			assertEquals("COMMAND:;", device.read());
		}
		try (Connection connection = DriverManager.getConnection(settings.getProperty("DataBase_url"),
				settings.getProperty("DataBase_user"), settings.getProperty("DataBase_password"))) {
			PreparedStatement select = connection.prepareStatement("SELECT packet, received FROM packets WHERE packet LIKE ? ORDER BY packet");
			select.setString(1, imei + "%");
			List <String> rows = new ArrayList<String>();
			// Rows are written asynchronously by the database thread, so the query is retried
			// until both appear; ordering by packet puts 55.75 before 55.76.
			await(() -> {
				rows.clear();
				ResultSet result = select.executeQuery();
				while (result.next()) {
					rows.add(result.getString(1));
					assertTrue(Math.abs(result.getTimestamp(2).getTime() - System.currentTimeMillis()) < 60000);
				}
				return rows.size() >= 2;
			});
			assertEquals(List.of(imei + "1,55.75,37.61", imei + "1,55.76,37.62"), rows);
		}
	}
}
