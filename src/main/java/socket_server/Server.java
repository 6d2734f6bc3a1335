/*
 * Starts the socket server from a properties file, the first argument or else server.properties,
 * and wires its threads together through queues. One thread prints log_queue lines with a
 * timestamp, one frees client slots whose indices arrive on ClearSocketQueue, one runs
 * DataParserApp on requestQueue_app, and, when Use_DataBase is set, one runs DataBaseApp on
 * requestQueue. The main thread accepts connections, gives each the first free one of 8000 slots
 * and runs its RequestProcessor, which receives every queue, on a new thread.
 */
package socket_server;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Server {

	/**
	 * Set once from the properties at start-up; being public and volatile, other threads, the
	 * tests among them, can change them while the server runs.
	 */
	public static volatile boolean Log_data = false;
	public static volatile boolean Use_DataBase = false;
	public static volatile int clientCount = 0;
	public static volatile double max_queue_app_utilization = 0;

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "server.properties")) {
			settings.load(in);
		}
		Log_data = Boolean.parseBoolean(settings.getProperty("Log_data"));
		Use_DataBase = Boolean.parseBoolean(settings.getProperty("Use_DataBase"));

		BlockingQueue <String[]>	requestQueue		=	new LinkedBlockingQueue<String[]>(4000);
		BlockingQueue <String[]>	requestQueue_app	=	new ArrayBlockingQueue<String[]>(4000);
		BlockingQueue <Integer>		ClearSocketQueue	=	new LinkedBlockingQueue<Integer>();
		BlockingQueue <String>		log_queue			=	new LinkedBlockingQueue<String>();
		RequestProcessor [] clients = new RequestProcessor [8000];
		boolean [] clients_alive = new boolean [8000];

		new Thread(() -> {
			SimpleDateFormat date = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			while (true){
				try {
					String line = log_queue.take();
					System.out.println(date.format(System.currentTimeMillis()) + " " + line);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		new Thread(() -> {
			while (true){
				try {
					int pos = ClearSocketQueue.take();
					// Locks the same array as the accept loop, so a slot's flag and clientCount
					// change atomically with respect to the slot search.
					synchronized (clients_alive) {
						clients_alive[pos] = false;
						clientCount--;
					}
				} catch (InterruptedException e) {
				}
			}
		}).start();
		new Thread(new DataParserApp(requestQueue_app, log_queue, 0, clients, clients_alive)).start();
		if (Use_DataBase) new Thread(new DataBaseApp(requestQueue, log_queue, settings.getProperty("DataBase_url"),
				settings.getProperty("DataBase_user"), settings.getProperty("DataBase_password"))).start();

		ServerSocket server_socket = new ServerSocket(Integer.parseInt(settings.getProperty("Port")));
		while (true){
			Socket socket = server_socket.accept();
			int pos = 0;
			synchronized (clients_alive) {
				while ((pos < clients.length)&&(clients_alive[pos])) pos++;
				if (pos < clients.length){
					clients[pos] = new RequestProcessor(socket, requestQueue, requestQueue_app, ClearSocketQueue, log_queue, pos);
					clients_alive[pos] = true;
					clientCount++;
				}
			}
			// pos only equals clients.length when the scan found no free flag, and the socket is
			// then refused.
			if (pos == clients.length){
				socket.close();
				log_queue.offer("All " + clients.length + " slots taken, socket port: " + socket.getPort() + " closed.", 10, TimeUnit.MILLISECONDS);
				continue;
			}
			log_queue.offer("Socket port: " + socket.getPort() + " accepted. Clients: " + clientCount +
					", max queue_app utilization: " + max_queue_app_utilization + "%", 10, TimeUnit.MILLISECONDS);
			new Thread(clients[pos]).start();
		}
	}
}
