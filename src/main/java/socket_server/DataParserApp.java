/*
 * Routes each packet a session hands over, taking it from a shared queue and delivering it to
 * other live sessions found in the shared clients and clients_alive arrays by identifier and role.
 * A packet whose second slash-separated field starts with "COMMAND:" goes to every matching role-0
 * session, but only while it is at most 5000 ms old. Any other packet with at least one comma goes
 * to every matching role-1 session. Each loop also records the queue's peak fill percentage in
 * Server.max_queue_app_utilization.
 */
package socket_server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataParserApp implements Runnable{

	/**
	 * Element 0 of each pair is the raw packet, and element 1 is its arrival time in epoch
	 * milliseconds as text.
	 */
	private BlockingQueue <String[]> queue_app = null;
	private BlockingQueue <String> log_queue = null;
	private RequestProcessor [] clients = null;
	private boolean [] clients_alive = null;
	
	public DataParserApp(BlockingQueue <String[]> queue_app, BlockingQueue <String> log_queue, int thread_num, RequestProcessor[] clients, boolean [] clients_alive){
		this.queue_app = queue_app;
		this.log_queue = log_queue;
		this.clients = clients;
		this.clients_alive = clients_alive;
	}

	@Override
	public void run() {
		double temp_util = 0;
		String[] request = {"" , ""};
		while (true){
			try {
				request = queue_app.take();
				
				// Treats 4000 as the queue capacity and uses integer arithmetic before widening:
				// with 3000 slots free after the take, 100 * 1000 / 4000 gives 25.
				temp_util = (100 * (4000 - queue_app.remainingCapacity())  / 4000);
				if (Server.max_queue_app_utilization < temp_util) Server.max_queue_app_utilization = temp_util;
				
				Commutation(request);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 2 when a command reached a device and 1 when a data packet reached an app. It
	 * returns 0 when nothing was routed, or when a command or data packet found no receiver or a
	 * command had expired. The device path is tried first, and the app path runs only if the
	 * packet was not a command.
	 */
	protected int Commutation (String [] request){
		
		int done = SendPacketToDevices (request);

		if (done != 0) {
			if (done == 1)	return 0;
			else return 2;
		}

		done = SendPacketToApplications (request);

		if (done != 0) {
			if (done == 1)	return 0;
			else return 1;
		}
		return 0;
	}

	protected int SendPacketToApplications(String [] request){
		String [] requestParts;
		
		int done = 0;
		
		try {
			// A packet such as "{123,a,b" gives the identifier "123" once the leading character is
			// dropped. A packet with no comma is ignored and returns 0.
			requestParts = request[0].split(",");
			int num_fields = requestParts.length;

			if (num_fields > 1) {
				done = 1;
				String imei = requestParts[0].substring(1);
				int pos = findClient_IMEI_Role (imei, 1, 0);
				while (pos >= 0){
					if (Server.Log_data) {
						try {
							log_queue.offer("Send to App " + pos + "/" + imei + ", packet: "+	request[0], 10, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
					}

					try {
						clients[pos].transmitResponce (request[0]);
					} catch (Exception e) {
					}

					// Searching again from pos + 1 visits every session that has this identifier
					// and role, so a single packet can fan out to several apps.
					pos = findClient_IMEI_Role (imei, 1, (pos+1));
					done = 2;
				}
				if ((done == 1)&&(Server.Log_data)) try {
					log_queue.offer("No App, delete packet: "+	request[0], 10, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {		}
		
		return done;
	}

	/**
	 * Returns 0 when the packet is not a command and 1 when a command was found but expired or
	 * matched no session. It returns 2 once at least one session received it. Only the command
	 * field (requestParts[1]) is sent, not the whole packet.
	 */
	protected int SendPacketToDevices(String [] request){
		String [] requestParts;
		String temp = "";
		int done = 0;
		
		try {
			requestParts = request[0].split("/");
			int num_fields = requestParts.length;
			if ((num_fields == 3)&&(requestParts[1].length() > 7)){
				
				temp	=	requestParts[1].substring(0, 8);
				if (temp.equals("COMMAND:")){
					done = 1;
					long curTime = System.currentTimeMillis();
					long commandTime = 0;
					try {
						// If the time text cannot be parsed, commandTime stays 0, so the age
						// equals the current epoch time. That is far above 5000, and the command
						// is removed.
						commandTime = Long.valueOf(request [1]);
					} catch (NumberFormatException e) {	
					}
					
					if ((curTime - commandTime) <= 5000){
					
						String imei = requestParts[0].substring(1);
						int pos = findClient_IMEI_Role (imei, 0, 0);
						
						while (pos >= 0){
							if (Server.Log_data) {
								try {
									log_queue.offer("Send to Device " + pos + "/" + imei + ", packet: " + requestParts[1] +
											" delay=" + String.valueOf(curTime - commandTime) + "msec", 10, TimeUnit.MILLISECONDS);
								} catch (InterruptedException e) {	
								}
							}
							// This call has no local catch, so an exception ends the loop through
							// the outer catch, and done keeps its current value.
							clients[pos].transmitResponce (requestParts[1]);
							pos = findClient_IMEI_Role (imei, 0, (pos+1));
							done = 2;
						}
						if ((done == 1)&&(Server.Log_data)) try {
							log_queue.offer("No device, delete command: "+	requestParts[1] +
									" delay=" + String.valueOf(curTime - commandTime) + "msec", 10, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
						}
					}else{
						if (Server.Log_data) 
							try {
								log_queue.offer("Remove command: "+	requestParts[1] +
										" delay=" + String.valueOf(curTime - commandTime) + "msec", 10, TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
							};
					}
				}
			}
		} catch (Exception e) {
		}
		
		return done;
	}
	
	/**
	 * Scans slots from start upward and skips any slot whose alive flag is false. It returns the
	 * first session holding IMEI in its list with the given role, or -1. Errors from a single slot
	 * are swallowed so the scan can go on.
	 */
	private int findClient_IMEI_Role (String IMEI, int Role, int start)  {
		try {
			for (int i = start; i < clients.length; i++){
				if (clients_alive[i] == true){
					try {
						String [] imei_list = clients[i].getIMEI();
						int client_role = clients[i].getRole();
						for (int j = 0; j < imei_list.length; j++){
							if ((imei_list[j].equals(IMEI))&&(client_role == Role)){	
								return i; 
							}
						}
					} catch (Exception e) {	}
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}
}
