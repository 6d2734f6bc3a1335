/*
 * Runs one client socket session, reading newline-terminated packets and answering each with
 * "COMMAND:;". The first packet that matches fixes the session's identifier list and role, which
 * DataParserApp reads through the getters when routing. Every packet that starts with "{" is
 * queued, together with its receive time, for the app router, and role-0 packets also go to the
 * database queue when Server.Use_DataBase is set. Once socket_timeout is set the session ends. Its
 * slot index is put on ClearSocketQueue and the socket is closed. DataParserApp threads may call
 * transmitResponce on this object while run is active, and the method is synchronized so their
 * writes stay apart.
 */
package socket_server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RequestProcessor implements Runnable {
	
	  private Socket socket;

	  private BlockingQueue <String[]>		requestQueue			=	null;
	  private BlockingQueue <String[]>		requestQueue_app		=	null;
	  private BlockingQueue <Integer>		ClearSocketQueue		=	null;
	  private BlockingQueue <String>	log_queue		=	null;
	  
	  BufferedReader reader		=	null;
	  PrintWriter writer		=	null;
	  
	  /**
	   * Before identification the role is -1, so DataParserApp's role 0 and 1 searches never match
	   * this session.
	   */
	  private String [] IMEI	=	{"-1"};
	  private int Role			=	-1;
	  private volatile boolean IMEI_Role_done = false;
	  /**
	   * Holds the remote port of the connection and appears in the closing log line.
	   */
	  private int	ID			=	-1;
	  /**
	   * Index of this session's slot in the shared client arrays, reported on ClearSocketQueue
	   * when the session ends.
	   */
	  private int array_position = -1;
	  /**
	   * Any step that finds a fatal condition sets this flag, and the loop in run then leaves at
	   * its next check.
	   */
	  private volatile boolean socket_timeout = false;
	  
	  

	  RequestProcessor (Socket socket,  
			  			BlockingQueue <String[]>		requestQueue,  
			  		  	BlockingQueue <String[]>		requestQueue_app,
			  		  	BlockingQueue <Integer>			ClearSocketQueue,
			  			BlockingQueue <String>	log_queue,
			  			int							pos) {
	    this.socket = socket;
	    this.requestQueue = requestQueue;
	    this.requestQueue_app = requestQueue_app;
	    this.ClearSocketQueue = ClearSocketQueue;
	    this.log_queue = log_queue;
	    this.ID = socket.getPort();
	    this.array_position = pos; 
	  }

	  @Override
	  public void run() {
		  try {

			  String request;
			  String response;
			  while (true){
				  
				  if (socket_timeout == true){  
					  break;
				  }
			  	  
				  request	=	readRequest();
				  if (request == null) break;
				  if (socket_timeout == true) {  
					  log_queue.offer("Reading fault, need to close session " + Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS);
					  break;
				  }

				  if (request.length() > 0)	response		=	processRequest(request);
				  else {
					  // An empty line ends the session: continue goes back to the top, where the
					  // flag check breaks out.
					  socket_timeout = true;
					  log_queue.offer("Empty packet. Need to close session " + Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS);
					  continue;
				  }
				  if (socket_timeout == true){  
					  log_queue.offer("Need to close session " + Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS);
					  continue;
				  }
					  
				  transmitResponce(response);
			  }
		  } catch (Exception ex) {
			  try {
				  log_queue.offer("Session " + Thread.currentThread().getName() + " failed with error " + ex.getMessage() + '.', 10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		  } finally {
			  // Returns this slot index to the owner through the queue, even when the session
			  // failed.
			  try {ClearSocketQueue.put(array_position);} catch (Exception ex1) {};
			  try {writer.flush();} catch (Exception ex1) {};
			  try { if (socket!= null) socket.close();} catch (Exception ex1) {};
			  try {
				  log_queue.offer("Socket port: " + ID + " closed. Session " + Thread.currentThread().getName() + " closed.", 10, TimeUnit.MILLISECONDS);
			  } catch (Exception ex) {};
		  }
		  
		  Thread.currentThread().interrupt();
	  }

	  /**
	   * A read error sets socket_timeout and returns the initial empty string, and end of stream
	   * returns null. After each read without error, the read timeout is reset: 12 minutes while
	   * Server.clientCount is below 4000, otherwise 6 minutes.
	   */
	  private String readRequest() throws IOException {
		  String line = "";
		  if (reader == null) reader = new BufferedReader (new InputStreamReader (this.socket.getInputStream()));

		  try {
			  line = reader.readLine();
		  } catch (Exception e) {
			  socket_timeout = true;
			  try {
				  log_queue.offer("Thread "  + Thread.currentThread().getName() + " socket reading error: " + e.getMessage() + '.', 10, TimeUnit.MILLISECONDS);
			  } catch (InterruptedException e1) {	}
		  }

		  if(socket_timeout == false) {
			 
			  	if (Server.clientCount < 4000) socket.setSoTimeout (12 * 60000);
				else socket.setSoTimeout (6 * 60000);

			  if (Server.Log_data) {
				  try {
					  log_queue.offer("Session " + Thread.currentThread().getName() + ", received: " + line, 10, TimeUnit.MILLISECONDS);
				  } catch (InterruptedException e) {
				  }
			  }
		  }
		  return line;
	  }

	  /**
	   * Waits 100 ms before each write and creates the writer on first use. It returns the
	   * character count of the text, not counting the line separator.
	   */
	  public synchronized int transmitResponce(String responce) throws IOException {

		  try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			  if (writer == null) writer = new PrintWriter (this.socket.getOutputStream());
			  writer.println(responce);
			  writer.flush();
			  return responce.length();
	  }

	  /**
	   * Always answers "COMMAND:;". A packet that does not start with "{" gets that answer but
	   * also sets socket_timeout, so the session closes.
	   */
	  protected String processRequest(String request) throws SQLException {
		    String      answer		=   "COMMAND:;";
		    
		    if (request.startsWith("{") == false){
		    	try {
			    	log_queue.offer("Packet string does not start with '{'", 10, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
				}
		    	
		    	socket_timeout = true;
		    	return answer;
		    }

		    try {
		    	if (IMEI_Role_done == false){
				    	String [] requestParts = request.split("/");
				    	int num_fields = requestParts.length;
						String temp = "";
				    		    	
						if (num_fields == 3){
							if (requestParts[1].length() > 7)	temp	=	requestParts[1].substring(0, 8);
							if ((temp.equals("COMMAND:"))&&(requestParts[0].length() > 5)) {
								// For "{11-22/COMMAND:x/y" the identifier list becomes {"11",
								// "22"} with role 1. A three-part packet without "COMMAND:" leaves
								// the session unidentified.
								IMEI = requestParts[0].substring(1).split("-");
								Role = 1;
								IMEI_Role_done = true;
							}
						}else{
							String [] requestParts_ = request.split(",");
					    	num_fields = requestParts_.length;
							if ((num_fields > 1)&&(requestParts_[0].length() > 1)){
								IMEI = requestParts_[0].substring(1).split("-");
								Role = 0;
								IMEI_Role_done = true;
							}
						}
		    	}

		    	String [] request_db 	= 	{"" , ""};
		    	String [] request_app 	= 	{"" , ""};
		    	request_db[0] 	= 	request;
		    	request_app[0] 	= 	request;
		    	long curTime = System.currentTimeMillis();
		    	// The app copy carries epoch milliseconds, which DataParserApp uses for the 5000
		    	// ms command age check. The database copy carries a formatted date instead.
		    	request_app[1] 	= 	String.valueOf(curTime);
		    	request_db[1] 	= 	new SimpleDateFormat  ("yyyy-MM-dd HH:mm:ss").format(curTime);
		    	// If either queue stays full for 1 second, the session is marked for closing.
		    	// Because of short-circuit evaluation, the database offer is made only for role-0
		    	// sessions when the database is in use.
		    	if ((Server.Use_DataBase == true)&&(Role == 0)&&(requestQueue.offer(request_db, 1 , TimeUnit.SECONDS) == false)) socket_timeout = true;
		    	if (requestQueue_app.offer(request_app, 1 , TimeUnit.SECONDS) == false) socket_timeout = true;
		    	
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		    
		    if ((Server.Log_data)&&(socket_timeout == false)) {
		    	try {
					log_queue.offer("Session " + Thread.currentThread().getName() + ", send: " + answer, 10, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
		    }
		    return answer;
	  }
	  
	  public String [] getIMEI(){
		  return IMEI;
	  }
 
	  public int getRole(){
		  return Role;
	  }
	  
	  public int getID(){
		  return ID;
	  }
}
