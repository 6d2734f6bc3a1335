/*
 * Stores packets in a database on its own thread: each String pair taken from the queue becomes
 * one row of the packets table, packet first and received value second, through one lazily opened
 * connection that is reused until an SQL error occurs.
 */
package socket_server;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataBaseApp implements Runnable{

	private BlockingQueue <String[]> queue = null;
	private BlockingQueue <String> log_queue = null;
	private String url, user, password;

	public DataBaseApp(BlockingQueue <String[]> queue, BlockingQueue <String> log_queue, String url, String user, String password){
		this.queue = queue;
		this.log_queue = log_queue;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public void run() {
		PreparedStatement insert = null;
		String[] request = {"" , ""};
		while (true){
			try {
				request = queue.take();
				if (insert == null) insert = DriverManager.getConnection(url, user, password)
						.prepareStatement("INSERT INTO packets (packet, received) VALUES (?, ?)");
				insert.setString(1, request[0]);
				insert.setString(2, request[1]);
				insert.executeUpdate();
			} catch (SQLException e) {
				// Dropping the statement forces a fresh connection on the next packet; if
				// getConnection itself failed, insert is still null and the resulting exception is
				// swallowed here.
				try { insert.getConnection().close(); } catch (Exception e1) {};
				insert = null;
				try {
					log_queue.offer("DataBase error: " + e.getMessage() + ", packet: " + request[0], 10, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
