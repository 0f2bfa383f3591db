package selrivik.SessionMgr;

import selrivik.ClntLib.InfoLog;
import selrivik.ServerCore.InfoSrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

/**
 *
 * A thread used to send/receive messages from the information space.
 * */

public class ISRouter implements Runnable
{  final public static int HEADERSIZE = 74;
   final public static int MAXREADERTHREAD = 2;
   final public static int DEFAULT_RCV_BUFFER_SIZE = 1024*16;
   
   String hostname = null;
   InetAddress hostAddr = null;
   int port = 0;
   Object lock = new Object();
   Stack  rcvQ = null;                    // Stack of received messages
   boolean initialized = false;
   boolean shutdown = false;             // Is the router shutting down
   int waitTime = 60000;
   int threadno = 0;
 
   BufferedInputStream rcvSock  = null;
   BufferedOutputStream sndSock = null;
   String infohost = null;
   int infoport = 0;
   boolean connected = false;             // true -> the router is currently connect to the info-space
   boolean brokenPipe = false;
   boolean gotHeader = false;
   boolean isClient = true;               // Whether this router is dealing with a client or server
   Socket sock = null;                    // The info space socket
   InetAddress remoteAddr = null;
   int remotePort;
   static final String version = ISVersion.getV();

   /**
    * The default constructor: Connect to the information space with
    * the assumption that we are part of an information space.
    * @param port port number.
    */

   public ISRouter( int port)
   {
      this( port, null, null, 0);
   }
  
   /**
    * The overloaded constructor: Connect to the information space at
    * <i>iaddr</i> and <i>iport</i> and the port number <i>port</i>.
    * @param port port number.
    * @param iaddr server's ip address.
    * @param iport server's port number.
    */

   public ISRouter( int port, String iaddr, int iport)
   {
      this( port, null, iaddr, iport);
   }

   /**
    * The overloaded constructor: Connect to the information at <i>iaddr</i>
    * and <i>iport</i> and the port number <i>port</i>.
    * @param host host name.
    * @param port port number.
    * @param iaddr server's ip address.
    * @param iport server's port number.
    */

   public ISRouter( String host, int port, String iaddr, int iport)
   {
      this( host, port, null, iaddr, iport);
   }

   /**
    * The default constructor: Connect to the information space with
    * the assumption that we are part of an information space.
    * @param port port number.
    * @param rcvq the receive queue.
    */

   public ISRouter( int port, Stack rcvq)
   {
      this( port, rcvq, null, 0);
   }
  
   /**
    * The overloaded constructor: Connect to the information space at
    * <i>iaddr</i> and <i>iport</i> and the port number <i>port</i>.
    * @param port port number.
    * @param rcvq the receive queue.
    * @param iaddr server's ip address.
    * @param iport server's port number.
    */
   public ISRouter( int port, Stack rcvq, String iaddr, int iport)
   {
      this.port = port;
      rcvQ = rcvq;
      infohost = iaddr;
      infoport = iport;
      if( iaddr == null)
         isClient = false;
      init();
   }

   /**
    * The overloaded constructor: Connect to the information space at
    * <i>iaddr</i> and <i>iport</i> and the port number <i>port</i> with
    * the host name <i>host</i>.
    * @param host host name.
    * @param port port number.
    * @param rcvq the receive queue.
    * @param iaddr server's ip address.
    * @param iport server's port number.
    */
   public ISRouter( String host, int port, Stack rcvq, String iaddr, int iport)
   {
      hostname = host;
      this.port = port;
      rcvQ = rcvq;
      infohost = iaddr;
      infoport = iport;
      if( iaddr == null)
         isClient = false;
      init();
   }

   /**
    * Return the local port number used by this router.
    * @return port number.
    */

   public int getPort()
   {
      return port;
   }

    /**
     * Initialize the router. Connect the clients to the information space.
     */

   public void init()
   {
     synchronized(lock){
     if( initialized) {
        return;
    }
     }
     try {
         if( isClient) {
	     // Only a property value of exactly "false" turns on the IPv6 preference. If it is unset
	     // or any other value, getByName's default choice is used.
	     if("false".equals(System.getProperty("java.net.preferIPv4Stack"))){//ipv6
	    	 boolean ipv6map = false;
	    	 // A colon in an address's text form marks it as IPv6, so the first IPv6 address found
	    	 // is used. If none is found, this falls back to getByName.
	    	 InetAddress[] inetAddres = InetAddress.getAllByName(hostname);
	    	 
	    	 for(int i=0 ;i < inetAddres.length; i++){
	    		if(	inetAddres[i].toString().indexOf(":")!=-1){
	    			hostAddr = inetAddres[i];
	    			ipv6map = true;
	    			break;
	    		}
	    	 }
	    	 if(!ipv6map)
	    		 hostAddr = InetAddress.getByName( hostname);
	     }
	     else
	    	 hostAddr = InetAddress.getByName( hostname);
               
         } else {
            // A server-side router binds to the server's own address instead of resolving a host
            // name.
            hostAddr = InfoSrv.my_ip;
         }
   	 ISLog.log( 3, "Router thru host address: " + hostAddr);
      } catch ( Exception e) {
         // A failed lookup leaves hostAddr null, so the socket binds to any local address.
         ISLog.log( 0, "**** Router: while getting hostname exception: " + e);
      }
	
     if( rcvQ == null) rcvQ = new Stack();
     if( isClient) connect();
     // This is set even when connect failed. rcvMsg then retries the connection once and ends the
     // run loop if that fails.
     initialized = true;
     ISLog.log( 0, "ISRouter initialized on port " + port);
   }
   /**
    * shutdown the router
    */

   public void shutDown()
   {
      shutdown = true;
   }

   /**
    * continuously receive messages from the wire if the router connects
    * to the information space.
    */

   public void run()
   {
      System.out.println("ISRouter " + ++threadno + " start running");
      if( !initialized) init();
      try {
	 while( !shutdown && !brokenPipe && initialized)
	    rcvMsg();
      }
      catch ( Exception ex) {
	 if (ISLog.traceLvl > 1)
	    ex.printStackTrace();
      }
      ISLog.log( 0, "ISRouter is terminating");
      cleanup();
      // These flags are cleared on exit so that init can run again on this instance.
      shutdown = false;
      initialized = false;
   }

   /**
    * This is a hook that subclasses override to release their resources when run ends.
    */
   public void cleanup()
   {
      ISLog.log( 0, "**** Router: method overridden by subclass");
   }


   /**
    * Receive a message from the information space.
    */

   protected void rcvMsg()
   {
      int bytes = 0, tbytes = 0;

      byte[] header = new byte[HEADERSIZE];
      // Each receive first makes sure a connection exists. A failed reconnect stops the run loop.
      if( !connected && !connect()) {
         brokenPipe = true;
         return;
      }

      int msgId, msgLen;
      try {
         // Reads until the 74-byte header is full or end of stream (-1). A partial header keeps
         // zeros in its unread bytes.
         while (tbytes < HEADERSIZE && (bytes=rcvSock.read(header, tbytes, HEADERSIZE-tbytes)) >= 0) {
            tbytes += bytes;
         }
         msgId = getMsgId( header);
         msgLen = getMsgLen( header);
         // An id and length that are both zero, as left by end of stream before any byte arrives,
         // are treated as a dropped connection.
         if (msgLen==0 && msgId==0) {
    	    throw new IOException("The connection is probably dropped!");
         }

      } catch ( Exception e) {
         ISLog.log( 0, "**** rcvMsg: error reading header. The connection is probably broken!");
         connected = false;
         brokenPipe = true;
         return;
      }

      if (msgLen < 0) {
         ISLog.log( 0, "**** rcvMsg: invalid length " + msgLen + " for msg=" + msgId);
         connected = false;
         brokenPipe = true;
         return;
      }

      if (ISLog.isLogEnabled( 2))
         ISLog.log( 2, InfoLog.getDateTime( new Date()) + " Router got header: Len=" + msgLen);
      // The buffer starts at most 16 KB and grows only as bytes arrive, so a large claimed length
      // is not allocated up front. A length of 0 gives an empty body.
      byte[] rBuff = new byte[Math.min(msgLen, DEFAULT_RCV_BUFFER_SIZE)];

      tbytes = 0;
      while (tbytes < msgLen)
         try {
            if (tbytes == rBuff.length) {
               // Doubling is done in long to avoid int overflow, and is capped at msgLen. For
               // example, 40000 grows 16384, 32768, 40000, so the final buffer is exactly msgLen
               // long.
               rBuff = Arrays.copyOf(rBuff, (int) Math.min(msgLen, 2L * rBuff.length));
            }
            // The space left to read is always above zero here, so a result of 0 or less means end
            // of stream.
            if( (bytes = rcvSock.read( rBuff, tbytes, rBuff.length-tbytes)) > 0) {
               tbytes += bytes;
            } else {
               ISLog.log( 0, "**** rcvMsg: Error reading msg=" + msgId);
               connected = false;
               brokenPipe = true;
               return;
            }
        } catch ( Exception e) {
           ISLog.log( 0, "**** rcvMsg: error reading msg=" + msgId);
           connected = false;
           brokenPipe = true;
           return;
         }
      process( header, rBuff, 0, msgLen, remoteAddr, remotePort);
   }

   /**
    * Process during i/o: convert to ISSessionMsg and push into rcvQ.
    */

   private void process( byte[] msgHeader, byte[] msgBody, int offset, int length, InetAddress addr, int port)
   {
      ISSessionMsg sessionMsg;

      sessionMsg = new ISSessionMsg(msgHeader, msgBody, offset, length);
      // A message that fails to decompress is dropped without being queued, and the connection
      // stays up.
      if (sessionMsg.isCompress()) {
   	 ISLog.log(2, "ISRouter: decompress message");
         if (sessionMsg.decompressMsg() < 0) {
            return;
         }
      }
      
      addMsg(sessionMsg);
   }

   /**
    * Send date: Obtain the appropriate sender id and call sendMsg.
    */

   void sendMsg( long sid, InetAddress addr, int port, byte[] msg)
   {
      sendMsg( sid, addr, port, msg, 0, msg.length);
   }
   

   /**
    * Send date: Obtain the appropriate sender id and call sendMsg.
    */

   void sendMsg( InetAddress addr, int port, byte[] msg)
   {
      sendMsg( -1, addr, port, msg, 0, msg.length);
   }

   /**
    * Send date: Obtain the appropriate sender id and call sendMsg.
    */

   void sendMsg( InetAddress addr, int port, byte[] msg, int len)
   {
      sendMsg( -1, addr, port, msg, 0, len);
   }

   /**
    * Synchronized so that concurrent senders never interleave bytes on the stream. msg must hold
    * the 74-byte header followed by the body.
    */
   synchronized void sendMsg( long sid, InetAddress addr, int port, byte[] msg, int offset, int len)
   {
      if( !connected && !connect())
         return;
      if (ISLog.isLogEnabled(1)) {
         String msg1 = InfoLog.getDateTime(new Date()) + " Router send SID=" + sid + "  MID=" + ISSessionMsg.readInt(msg, offset+66) + "  Len=" + (len-HEADERSIZE);
         if (ISLog.isLogEnabled(2)) {
            try {
               // Any failure while rendering the body, such as len smaller than the header, only
               // drops this detail from the log line.
               msg1 += "  >" + new String(msg, offset+HEADERSIZE, len-HEADERSIZE) + "<";
            } catch (Exception ex) {
            }
         }
         ISLog.log(0, msg1);
      }
      try {
         sndSock.write( msg, offset, len);
         sndSock.flush();
      } catch ( Exception e) {
         ISLog.log( 0, "**** Router: Unable to send packet.");
         connected = false;
         // A send failure also ends the receive loop through brokenPipe.
         brokenPipe = true;
      }
   }

   /**
    * Add a message to Receive queue.
    * @param sessionMsg Message to add
    */
   void addMsg( ISSessionMsg sessionMsg)
   {
      rcvQ.push( sessionMsg);
   }
   public void notifyProxy() {};

   public boolean reconnect()
   {
      if (isClient) disconnect();
      // A server-side router is never disconnected here, and connect just reports its current
      // state.
      return connect();
   }

   /**
    * Connect to the information space if required.
    */
   public boolean connect()
   {
      // Only client routers with an information-space host open a socket. All others return the
      // current connected flag.
      if( isClient && !connected && infohost != null) {
         try {
        if("false".equals(System.getProperty("java.net.preferIPv4Stack"))){

        	 boolean ipv6map = false;
        	 InetAddress[] inetAddres = InetAddress.getAllByName(infohost);
        	 
        	 for(int i=0 ;i < inetAddres.length; i++){
        		if(	inetAddres[i].toString().indexOf(":")!=-1){
        			remoteAddr = inetAddres[i];
        			ipv6map = true;
        			break;
        		}
        	 }
        	 if(!ipv6map)
        		 remoteAddr = InetAddress.getByName( infohost);
        }
        else
        	remoteAddr = InetAddress.getByName( infohost);
            // Binds the local side to hostAddr and port. With port 0 the system picks one, and the
            // next line records it.
            sock = new Socket(remoteAddr, infoport, hostAddr, port);
            port = sock.getLocalPort();
            remotePort = infoport;
            sndSock = new BufferedOutputStream(sock.getOutputStream());
            rcvSock = new BufferedInputStream(sock.getInputStream());
            connected = true;
            ISLog.log( 2, "ISRouter connect to session mgr. Local port=" + port);
         }
         catch ( Exception e) {
            // On failure, connected stays false, but remoteAddr may already hold the newly
            // resolved address.
            return false;
         }
      }
      return connected;
   }

   public boolean disconnect()
   {
      // Streams are dropped before closing so that no later call uses the closed socket. This
      // always returns true.
      if (sock != null) {
         sndSock = null;
         rcvSock = null;
         try {
            sock.close();
         } catch (Exception ex) {}
         sock = null;
         connected = false;
      }
      return true;
   }

   protected int getMsgId( byte[] header)
   {
      return ISSessionMsg.readInt( header, 66);
   }

   protected int getMsgLen( byte[] header)
   {
      return ISSessionMsg.readInt( header, 70);
   }


}
