/*
 * Runs a session manager proxy that creates and tracks session objects for servlet requests and
 * exchanges request and control messages with a Session server through an ISSessionRouter running
 * on its own thread. Up to 16 proxies sit in a static registry: createSessionMgrProxy fills the
 * first empty or dead slot, and getSessionMgr hands out the first live one. The run loop contacts
 * the server by sending a proxy session request, drains the proxy session's message and event
 * stacks, sends keepalives, ages sessions in the timeout table and sleeps with a backoff. Replies
 * come back through addMsg, which either completes a message that a caller is blocked on in
 * routeMsg or queues it on the owning session. The static lock serializes initialization, counters
 * and the session and timeout tables across every instance.
 */
package selrivik.SessionMgr;

import selrivik.ClntLib.InfoLog;
import selrivik.servlets.custintgrfwk.ISSessionLifeCycleEvent;
import selrivik.servlets.custintgrfwk.ISSessionLifeCycleListener;
import selrivik.servlets.custintgrfwk.LoginInfo;
import selrivik.servlets.custintgrfwk.LoginRequestProcessorIfc;
import selrivik.servlets.custintgrfwk.RequestProcessorFactory;
import selrivik.servlets.custintgrfwk.ViadorSessionUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * ISSessionProxy creates and tracks sessions on behalf of the servlets and
 * exchanges their messages with the Session server through an ISSessionRouter.
 */

public class ISSessionProxy implements Runnable, ISSessionInt {

	static final String version = ISVersion.getV();
    public final static String LOGIN_APPL_NAME="Reporter";
    /**
     * Set once init has resolved both hosts and started the router. Together with shutdown it
     * decides isAlive, and so whether a registry slot may be reused.
     */
    public boolean initialized=false;
    public boolean shutdown=false;

   /**
    * Static, so getNextSeq numbers requests across every proxy in the process.
    */
   private static int reqId = 0;
   /**
    * Shared by all instances: init, startUp, key and message numbering, and every change to sT and
    * tT take this one monitor.
    */
   private static Object lock = new Object();

   String        host = null;
   InetAddress   hostAddr;
   int           port = 6998;
   String        infohost;
   InetAddress   infohostAddr;
   int           infoport = 7000;
   /**
    * Pre-incremented before use, so the first ordinary session gets ID 2 and never collides with
    * the proxy session's fixed ID 1.
    */
   int           nextKey = 1;
   int           actSessCnt = 0;
   public ISSessionRouter isr=null;
   Stack         rcvQ = null;
   /**
    * Base unit in minutes for the keepalive thresholds and for the run loop's backoff wait.
    */
   int           sleepTime = 1; // in minute
   /**
    * Overwritten from the number carried in each ALIVE reply; it stays 200 until one parses.
    */
   int           avlSessCnt = 200;
   int           msgNo = 0;
   /**
    * Messages awaiting a reply, keyed by their msgID as a string; addMsg looks replies up here.
    */
   Hashtable     msgQ = new Hashtable(16);
   Hashtable     cT  = new Hashtable(16);
   /**
    * Live sessions keyed by sessionKey; actSessCnt counts adds minus successful removes and moves.
    */
   Hashtable     sT = new Hashtable(512);
   /**
    * Sessions moved here by a REMOVESESSION message. Each run pass ages them until
    * chkTimeoutSessions drops them.
    */
   Hashtable     tT = new Hashtable(512);
   ISSession     proxySess=null;
   String        proxySessID = null;
   public boolean  serverAlive = false;
   /**
    * Contact attempts since the last server reply. It is reset to 0 by KEEPALIVE, ALIVE and
    * ISSESSIONID messages and is used as the backoff exponent.
    */
   int           serverPoking = 0;
   long          lastServerAlive = 0;
   long          lastChkServerAlive=0;
   /**
    * Time the last proxy session request was sent, used for the nine-second resend throttle in
    * contactServer.
    */
   long          lastChkServerSent = 0;
   String        viadorServlet = "/servlet/InfoServlet";
    //security configuration for the servlet
    ISAuthIP aIP = new ISAuthIP();
    /**
     * These security settings stay off until setup fills them.
     */
    boolean isSecured = false;
    boolean authIP = false;
    boolean chkIntraNet = false;
    String hostIP = null;
    String[] hostIps = null;
    ISAuthIP netAuthIP = null;
    ISIntraNet intraNet = null;
    int tracelevel = 0;

	private static final int MAX_SESSION_MGR = 16;
	private static ISSessionProxy[] sessionMgrProxies;
	static {
		sessionMgrProxies = new ISSessionProxy[MAX_SESSION_MGR];
	}

	/**
	 * The constructor runs init, so the proxy has resolved its hosts and started its router before
	 * it is registered. It takes the first slot that is empty or holds a proxy that is not alive.
	 * When all 16 slots hold live proxies, the new one is still returned but not registered, so
	 * getSessionMgr and getViadorSession never see it.
	 */
	public static ISSessionProxy createSessionMgrProxy(int port,
			String host, String infohost, int infoport, ISSessionRouter r) {
		ISSessionProxy aSessionMgrProxy =
			new ISSessionProxy( port, host, infohost, infoport, r);

		synchronized (sessionMgrProxies) {
			int i = 0;
			while( (i <MAX_SESSION_MGR )) {
				if(sessionMgrProxies[i] == null || sessionMgrProxies[i].isAlive() == false) {
					sessionMgrProxies[i] = aSessionMgrProxy;
					break;
				}
				i++;
			}

		}
		return (aSessionMgrProxy);
	}

	/**
	 * Scans the slots in order and returns the first live proxy, or null when none is both
	 * initialized and running.
	 */
	public static ISSessionProxy getSessionMgr() {
		ISSessionProxy obj = null;
		synchronized (sessionMgrProxies) {
			int i = 0;
			while (i < MAX_SESSION_MGR) {
				if (sessionMgrProxies[i] == null || sessionMgrProxies[i].isAlive() == false) {
					i++;
				} else {
					obj = sessionMgrProxies[i];
					break;
				}
			}
		}
		return obj;
	}

	/**
	 * Asks each registered proxy not flagged shutdown, in slot order, for the key and returns the
	 * first hit. Unlike getSessionMgr, it also searches proxies whose init failed.
	 */
	public static ISSession getViadorSession(String sessionId) {
		for (int i = 0; i < MAX_SESSION_MGR; i++) {
			if (sessionMgrProxies[i] == null || sessionMgrProxies[i].shutdown == true) {
				continue;
			}
			ISSession session = sessionMgrProxies[i].getSession(sessionId);
			if (session != null) {
				return session;
			}
		}
		return null;
	}

	private ISSessionProxy(int port, String infohost, int infoport, ISSessionRouter r) {
		this.port=port;
	    this.infohost = infohost;
	    this.infoport = infoport;
	    this.isr = r;
		init();
	}
	/**
	 * Both constructors call init at once, so construction blocks on host lookup and starts a
	 * router when none is passed in.
	 */
	private ISSessionProxy(int port, String localhost, String infohost, int infoport, ISSessionRouter r) {
		this.port=port;
		this.host = localhost;
	    this.infohost = infohost;
	    this.infoport = infoport;
	    this.isr = r;
		init();
	}

   /**
    * Runs at most once per instance because initialized is checked under the static lock. When
    * java.net.preferIPv4Stack is exactly "false", each host resolves to its first address whose
    * text contains a colon (an IPv6 address), falling back to getByName; any other setting uses
    * getByName directly.
    */
   public void init() {

                 synchronized (lock) {
			if( !initialized ) {
			    try {
				// A null host means the local machine's address.
				if (host == null) {
				        this.hostAddr = InetAddress.getLocalHost();
				} else {
				    boolean ipv6map = false;
					if( "false".equals(System.getProperty("java.net.preferIPv4Stack")) ) {
						InetAddress[] inetAddres = InetAddress.getAllByName(this.host);
						for( int i =0; i < inetAddres.length; i++) {
							if( inetAddres[i].toString().indexOf(":") != -1 ) {
								this.hostAddr = inetAddres[i];
								ipv6map = true;
								break;
							}
						}
						if( !ipv6map ) {
							this.hostAddr= InetAddress.getByName(this.host);
						}
					} else this.hostAddr= InetAddress.getByName(this.host);

				}
				boolean ipv6map = false;
				if( "false".equals(System.getProperty("java.net.preferIPv4Stack")) ) {
						InetAddress[] inetAddres = InetAddress.getAllByName(this.infohost);
						for( int i =0; i < inetAddres.length; i++) {
							if( inetAddres[i].toString().indexOf(":") != -1 ) {
								this.infohostAddr = inetAddres[i];
								ipv6map = true;
								break;
							}
						}
						if( !ipv6map ) {
							this.infohostAddr= InetAddress.getByName(this.infohost);
						}
				} else this.infohostAddr= InetAddress.getByName(this.infohost);
			    } catch ( UnknownHostException e ) {
					// A lookup failure returns with initialized still false, so isAlive stays
					// false and run never enters its loop.
					ISLog.log(0,"ISSessionProxy UnknownHostException error : "+this.infohost);
					return;
			    }

            // Only host and infohost are allowed in aIP; newSession checks client addresses
            // against this list when authIP is on.
            aIP.addAllowed(host);
            if( !infohost.equals(host) )
            aIP.addAllowed(infohost);

                        // The router must exist before messages flow. A router passed in is
                        // reused, and port then stays as given.
                        startRouter();
			initialized = true;
			// Starting the liveness clock here keeps the first run pass from sending a keepalive
			// at once.
			lastServerAlive = System.currentTimeMillis();
			lastChkServerAlive = System.currentTimeMillis();
                        ISLog.log(3,ISCopyright.getCR());
			ISLog.log(0,"ISSessionProxy"+version+" initialized");

			}

		}

     }

   public boolean isAlive() {
	   return(initialized && !shutdown );
   }

   public void setRouter(ISSessionRouter router) {
     isr = router;
   }

   /**
    * Creates and starts a router thread only when none is set, then adopts the router's listening
    * port so later sessions advertise it.
    */
   public void startRouter() {
     if(isr==null) {
       isr = new ISSessionRouter(host,port,this,infohost,infoport);
       new Thread(isr).start();
       port = isr.port; // port for listening on the router
     }
     if(proxySess!=null) proxySess.proxyPort=port;

   }

	public synchronized void startUp() {

		 startUp(port, infohost,infoport);

	}
	/**
	 * Does nothing on an initialized proxy. Otherwise it starts a second proxy instance with no
	 * router on its own thread; that instance inits in its constructor and is not placed in the
	 * registry.
	 */
	public synchronized void startUp(int port, String infohost, int infoport) {

   		 synchronized(lock) {

		   if(!initialized) {

		     new Thread(new ISSessionProxy(port,host,infohost,infoport,null)).start();
    }

   }

   }

   /**
    * Only sets the flag and does not notify. The run loop therefore stops when its current wait
    * ends, then sends SHUTDOWN and stops the router.
    */
   public synchronized void shutDown() {

     shutdown = true;

   }
   /**
    * Holds this object's monitor throughout; wait releases it so that notifyWaiter, startUp and
    * shutDown can enter. A failed init leaves the loop condition false.
    */
   public synchronized void run() {
        ISSessionMsg m;
        ISLog.log(0,"ISSessionProxy main thread start running");
	if( !initialized && !shutdown )  init();

       while(!shutdown && initialized) {
		// Server contact is tried both before draining the queues and again after aging sessions,
		// subject to the throttle in contactServer.
		if (!serverAlive) {
                   contactServer();
                }
		  // check the message queue
		   checkMsgQueue();
		// check the event queue

		  while( (m=proxySess.getFromEventQ())!=null ) {
		    String reqmsg = ISSessionMsg.getMsgStr(m);
		    // A SHUTDOWN event from the Session server drops every session except the proxy's. The
		    // proxy keeps its entry, and its ID is set back to 1 so the next ISSESSIONID reply can
		    // assign a new one.
		    if( reqmsg.startsWith("SHUTDOWN") ) {
	                ISLog.log(0,"ISSessionProxy received SessionMgr SHUTDOWN");
                        Enumeration e = sT.elements();
                        while( e.hasMoreElements() ) {
                          ISSession s = (ISSession)e.nextElement();
			  if( s.sessionID!=1 && s.sessionID != proxySess.sessionID ) removeSession(String.valueOf(s.sessionID));
                          else if( s.sessionID == proxySess.sessionID ) {
				s.sessionID = 1;  // for proxy
			  }

                        }
	                // Marking the server dead makes the next contactServer call request a fresh
	                // proxy session.
	                serverAlive = false;
                     }
                   }

                  // keep the Session server connection alive
                  if (System.currentTimeMillis()-lastServerAlive>2*sleepTime*60*1000 && serverAlive ) {
		    // With sleepTime 1, the keepalive is sent once two minutes pass without a server
		    // reply. After five minutes serverAlive is also cleared, although this pass still
		    // sends the keepalive.
		    if (System.currentTimeMillis()-lastServerAlive>5*sleepTime*60*1000) serverAlive = false;
		    ISLog.log(3,"ISSessionProxy send KEEPALIVE to Session server");
			    routeMsg(ISSession.genMsg(proxySess,proxySess.sessionID,"KEEPALIVE",(byte)0),false);
					 lastChkServerAlive= System.currentTimeMillis();

                   }

                    if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy  wakeup, "+actSessCnt +" active sessions ");
                    // check the timeout sessions
                    chkTimeoutSessions();

                    if (!serverAlive) {
                       contactServer();
		    }

                try{
                    if(ISLog.isLogEnabled(3))
             	    ISLog.log(3,"ISSessionProxy sleepTime, serverPoking : "+ sleepTime+" "+serverPoking);

			   	    // Backoff wait: sleepTime is shifted left by serverPoking (capped at 4) and
			   	    // limited to 10 minutes. With sleepTime 1, poking 0, 1, 2 and 3 waits 1, 2, 4
			   	    // and 8 minutes, and 4 or more waits 10. notifyWaiter ends the wait early.
			   	    wait(Math.min(10, sleepTime<<Math.min(serverPoking, 4))*60*1000);
                } catch(InterruptedException e) {}

        }
        // The SHUTDOWN notice goes out unwaited and carries the current proxy session ID.
        if(initialized)
           			     routeMsg( ISSession.genMsg(proxySess,0,
				    "SHUTDOWN ISSessionID ="+String.valueOf(proxySess.sessionID),
				    (byte)2), false );
	if(isr!=null) isr.shutDown();
        ISLog.log(0,"ISSessionProxy is terminated");
   }


   /**
    * Increments the static counter under the static lock, so numbers are unique across all
    * proxies; the first call returns 1.
    */
   public int getNextSeq() {
    synchronized(lock) {
        return ++reqId;
    }
   }

   /**
    * Drains the proxy session's message stack newest first, since it is a Stack. It handles four
    * control replies of the form NAME=value, and other messages are discarded. A message with no
    * string body stops the drain and leaves the rest for the next call.
    */
   public void checkMsgQueue() {
	String sid=null;
	ISSessionMsg m;
	if( proxySess!=null && proxySess.msgQ!=null ) {
	 while( (m=proxySess.getFromMsgQ())!=null ) {
            String reqmsg;
	   if((reqmsg = ISSessionMsg.getMsgStr(m)) ==null) return;
	   if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy received "+reqmsg);

	   if( reqmsg.startsWith("REMOVESESSION") ) {
	     // REMOVESESSION=42 moves session 42 to the timeout table and echoes the removal back to
	     // the server unwaited.
	     StringTokenizer st = new StringTokenizer(reqmsg,"=");
               	     st.nextToken();
               	     moveSession(sid=st.nextToken());
		     routeMsg(ISSession.genMsg(proxySess,0,"REMOVESESSION ISSESSIONID="+sid,(byte)1), false);
	   } else if( reqmsg.startsWith("KEEPALIVE") ) {
	     if(ISLog.isLogEnabled(3))
                    ISLog.log(3,"ISSessionProxy received SessionMgr KEEPALIVE");

			        serverAlive = true;
	                lastServerAlive = System.currentTimeMillis();
                        serverPoking = 0;
		     // A KEEPALIVE is answered with ALIVE only when its value matches the proxy's own
		     // session ID.
		     StringTokenizer st = new StringTokenizer(reqmsg,"=");
               	     st.nextToken();
                     if(proxySessID.equals(st.nextToken()))
			       routeMsg(ISSession.genMsg(proxySess,0,"ALIVE ISSESSIONID="+String.valueOf(proxySess.sessionID),(byte)1), false);

	   } else if( reqmsg.startsWith("ALIVE") ) {
		     StringTokenizer st = new StringTokenizer(reqmsg,"=");
               	     st.nextToken();
               		 try {
                         // An unparsable count keeps the previous avlSessCnt, but the server is
                         // still marked alive.
                         avlSessCnt = Integer.parseInt(st.nextToken());


                      	       } catch (NumberFormatException e) {
                                ISLog.log(0,"ISSessionProxy caught invalid AVLSESSCNT");
                        }
			if(ISLog.isLogEnabled(3))
                        ISLog.log(3,"ISSessionProxy received SessionMgr ALIVE response, avl SessCnt "+avlSessCnt);

	 	        serverAlive = true;
	                lastServerAlive = System.currentTimeMillis();
                        serverPoking = 0;
			   // Wakes newSession threads in waitForServer as well as the run loop.
			   notifyWaiter();

			} else if ( reqmsg.startsWith("ISSESSIONID") ) {
			     // This is the server's reply to a proxy session request. Its value becomes the
			     // proxy's key, its ID and proxySessID. A non-numeric value leaves sessionID
			     // unchanged but still updates the key and marks the server alive.
			     StringTokenizer st = new StringTokenizer(reqmsg,"=");
               	     st.nextToken();
					 String SID = st.nextToken();
                     proxySess.sessionKey=SID;
                     try
                     {
                     proxySess.sessionID= Long.parseLong(SID);
                     } catch (NumberFormatException e) {
                     ISLog.log(0,"ISSessionProxy re-create session failed");
                     }
						proxySessID = SID;
                        serverAlive = true;
	                lastServerAlive = System.currentTimeMillis();
                        serverPoking = 0;
				   notifyWaiter();
				   if(ISLog.isLogEnabled(1))
				   ISLog.log(1,"ISSessionProxy Session server "+this.host+" : "+this.port+"  is available");
				   }
			  }
		}
	}
	/**
	 * Must hold this monitor, which run releases while waiting, so this wakes run, waitForServer
	 * and any other waiter on the proxy.
	 */
	synchronized void notifyWaiter(){

	    this.notifyAll();

	}

	/**
	 * Blocks for at most five seconds, or until notifyWaiter is called.
	 */
	synchronized void waitForServer() {
	  try{
	    wait(5000);
	  }catch(InterruptedException e){}
	}


	/**
	 * Each call adds one to keepAlivePending on every timed-out session, and removes a session on
	 * the call after its counter reaches 360. Holding the static lock keeps moveSession from
	 * changing tT meanwhile.
	 */
	void chkTimeoutSessions() {

			synchronized(lock) {

	                     // go through the timeout queue
			    for(Enumeration e = tT.elements(); e.hasMoreElements(); ) {
			    ISSession s = (ISSession) e.nextElement();
			    if( s.keepAlivePending==360 ) {
			       removeTimeoutSession(s.sessionKey);
                             } else  s.keepAlivePending++;
			    }


			}

       }

	 /**
	  * Sends a proxy session request on the first attempt (serverPoking 0) or when more than 9000
	  * ms have passed since the last one was sent; other calls only count the attempt. The raised
	  * counter then lengthens the run loop's next wait.
	  */
	 void contactServer() {
	   ISLog.log(0,"ISSessionProxy trying to contact Session server "+this.host+" : "+this.port);
		long ctm = System.currentTimeMillis();
            if( (lastChkServerSent !=0 && ctm-lastChkServerSent>9000) || (serverPoking==0) ) {
	      newSession("SessionAgent", "SessionProxy", "SessionProxy",this.host,this.port,this.host,this.port);
	      lastChkServerSent = System.currentTimeMillis();
            }
            lastChkServerAlive = System.currentTimeMillis();
		  serverPoking++;
        }

   /**
    * Builds the proxy session from this proxy's own hosts and ports, gives it ID and key 1 and
    * fresh message and event stacks, and registers it in sT. Its ID is later replaced by the
    * server's ISSESSIONID reply.
    */
   private ISSession initProxySession() {
        ISLog.log(3,"ISSessionProxy initproxySession()");

	proxySess = new ISSession("SessionAgent",true,false,"SessionProxy","SessionProxy",this.host,this.port, this.infohost,this.infoport,this.host,this.port,false,"none",ISSession.NO_HTTP_AUTH_HEADER);
// using 1 as proxy session id
	proxySess.sessionMgr=this;
	proxySess.sessionID = 1;
	proxySess.sessionKey = String.valueOf(proxySess.sessionID);
	proxySess.infoHostAddr = this.infohostAddr;
	proxySess.proxyHostAddr = this.hostAddr;
	proxySess.msgQ = new Stack();
	proxySess.eventQ = new Stack();
	addSession(proxySess);
	return proxySess;
   }

   /**
    * Read and increment happen together under the static lock, so two threads never receive the
    * same key.
    */
   private int getNextSessionKey() {
        int nextKey;
        synchronized(lock) {
                ++this.nextKey;
                nextKey = this.nextKey;
        }
        return nextKey;

    }

   /**
    * Message numbers are per instance and start at 1. They become the msgQ keys, so a reply is
    * matched by number.
    */
   private int getNextMsgNo() {
	int msgNo;
	synchronized(lock) {

		++this.msgNo;
		msgNo = this.msgNo;
	}
	return msgNo;
   }

   public void routeMsg(ISSessionMsg m) {
     routeMsg(m,true);
   }

   /**
    * With waitOpt, or before init completes, the message is registered in msgQ before routing so
    * that addMsg can find even a fast reply. Only type-0 messages sent with waitOpt block until
    * the reply is copied in.
    */
   public void routeMsg(ISSessionMsg m,boolean waitOpt) {
     int msgID = getNextMsgNo();
     m.setMsgID(msgID);
     synchronized(msgQ) {

        if( waitOpt || !initialized )   msgQ.put(String.valueOf(m.msgID),m);

     }
     // Without a router, one is started and its port is stamped on the message as the reply port.
     if(isr==null) {
       startRouter();
       m.fromPort=isr.port;
     }
     isr.route(m);
     if( m.msgType ==0 && waitOpt) m.waitForWkr();
   }

   /**
    * A reply whose msgID is pending is taken out of msgQ. It is copied into the waiting message,
    * and that caller woken, only if bit 1 of msgType is set; otherwise it falls to the queueing
    * branch. An unmatched message with bit 0x10 or 0x20 is handed to its session's dropoff and,
    * since m stays null, is also queued below.
    */
   public void addMsg(ISSessionMsg msg) {
       ISSessionMsg m = null;
       synchronized(msgQ) {
           m =  (ISSessionMsg) msgQ.get(String.valueOf(msg.msgID));
           if( m != null )
              msgQ.remove(String.valueOf(msg.msgID));
           else if (((msg.msgType & 0x10)>0) || ((msg.msgType & 0x20)>0)) {
               ISSession sess = getSession(msg.reqSessionID+"");
               if(sess !=null)
                  sess.dropoff(msg);
           }
       }
       if( m!=null && (msg.msgType & 1)>0) {
           ISLog.log(3,"ISSessionProxy addMsg() for session "+msg.reqSessionID);
          m.setMessageBody(msg);
          m.qryLen=msg.qryLen;
	      m.msgType = msg.msgType;
	      m.msgFlag = msg.msgFlag;
          m.notifyWaiter();
       } else {
           // Messages for an unknown session land on the proxy session, where checkMsgQueue or the
           // run loop reads them.
           ISSession s = getSession(String.valueOf(msg.reqSessionID));
           if(s==null) {
               s = proxySess;
               ISLog.log(3,"ISSessionProxy add a msg to proxySess.msgQ/eventQ");
           }

	    // Type 2 messages are events and go to eventQ; every other type goes to msgQ. The stacks
	    // are created on demand.
	    if( msg.msgType !=  2 ) {
	      if( s.msgQ==null ) s.msgQ = new Stack();
	        synchronized(s.msgQ) {
	         s.msgQ.push(msg);
	        }
	    } else if(msg.msgType ==  2) {
	         if( s.eventQ==null ) s.eventQ = new Stack();

	         synchronized(s.eventQ) {
	          s.eventQ.push(msg);
	         }
	    }
        // Wakes the run loop so proxy traffic is handled without waiting out the backoff.
        if(s.sessionID == proxySess.sessionID)
           notifyWaiter();
       }
   }

    /**
     * Shorthand that fixes intranet to true, secure to false and the servlet name to "none".
     */
    public ISSession  newSession(String appl,String user, String password,  String clientHost, int clientPort, String host, int port) {
    //must check if Session Server is active
    return newSession(appl,user,password,clientHost,clientPort,host,port,true,false,"none");

   }

    public ISSession  newSession(String appl,String user, String password,  String clientHost ,
                int clientPort, String proxyHost, int proxyPort, boolean intranet, boolean secure, String servletName)
    {
        return newSession(appl,false,false,user,password, clientHost, clientPort, proxyHost,  proxyPort, intranet,  secure, servletName, ISSession.NO_HTTP_AUTH_HEADER);
    }
    /**
     * The shorter forms chain into the last one, each filling in defaults. This one passes a null
     * client address, so the host name is what gets resolved.
     */
    public ISSession  newSession(String appl, boolean isAuthenticated, boolean useCookie,
            String user, String password,  String clientHost , int clientPort,
            String proxyHost, int proxyPort, boolean intranet, boolean secure, String servletName,String httpAuthHeader)
     {
       return newSession(appl, isAuthenticated, useCookie,
                    user, password,  clientHost , null, clientPort,
                    proxyHost, proxyPort, intranet, secure, servletName, httpAuthHeader);
    }
    /**
     * Any user but SessionProxy first needs a live server: contactServer is called, then up to
     * three five-second waits follow, each with a drain of the proxy queue. Null is returned if
     * the server is still not alive. The proxyHost and proxyPort arguments are not used; this
     * proxy's own host and port go into the session.
     */
    public ISSession  newSession(String appl, boolean isAuthenticated, boolean useCookie,
            String user, String password,  String clientHost ,String sClientHostAddr, int clientPort,
            String proxyHost, int proxyPort, boolean intranet, boolean secure,
            String servletName,String httpAuthHeader) {
    InetAddress  clientHostAddr = null;
        ISSession s = null;
        if( !serverAlive && !user.equals("SessionProxy") ) {
                int tmpwait = 0;
                contactServer();
                while(!serverAlive) {
                        if(tmpwait++ > 2){
                                ISLog.log(0,"ISSessionProxy Session Server is not available, please try later");
                                return null;
                        }
                        waitForServer();
                        checkMsgQueue();
                }
                     }

       // The first call builds the proxy session instead of a client session.
       if( proxySess == null  ) {
           if(ISLog.isLogEnabled(1)) {
	   ISLog.log(1,"newSession request for Appl: "+appl+" , user: "+user+" , password: XXXXXX");
	   ISLog.log(1,"                       clientHost : "+clientHost+
	   		 " , clientPort : "+clientPort);
           }
	   s = initProxySession();
       } else  {
           if(ISLog.isLogEnabled(1)) {
	   ISLog.log(1,"newSession request for Appl: "+appl+" , user: "+user+" , password: XXXXXX");
	   ISLog.log(1,"    clientHost   : "+clientHost+
	   		 " , clientPort : "+clientPort);
	   ISLog.log(1,"    intranet     : "+intranet+" , secure : "+secure);
	   ISLog.log(1,"    servlet name : "+servletName);

           }
            s = new ISSession(appl,isAuthenticated,useCookie,user,password,clientHost,clientPort,
	            this.infohost,this.infoport,this.host,
	            this.port,secure,
               	    servletName, httpAuthHeader);
	    s.sessionID = getNextSessionKey();
       }


        s.sessionMgr=this;

	try {
	    // A supplied address string wins over the host name for lookup. Resolution follows the
	    // same IPv6 preference as init, and a failure returns null.
	    String hostname = sClientHostAddr == null?clientHost:sClientHostAddr;
	    if( "false".equals(System.getProperty("java.net.preferIPv4Stack")) ) {
		boolean ipv6map = false;
		InetAddress[] inetAddres = InetAddress.getAllByName(hostname);
		for( int i =0; i < inetAddres.length; i++) {
			if( inetAddres[i].toString().indexOf(":") != -1 ) {
				clientHostAddr = inetAddres[i];
				ipv6map = true;
				break;
			}
		}
		if( !ipv6map ) {
			clientHostAddr = InetAddress.getByName(hostname);
		}
	    } else {

		clientHostAddr = InetAddress.getByName(hostname);
	    }

        }catch( UnknownHostException e ) {
		ISLog.log(0,"ISSessionProxy client UnknownHostException error : "+clientHost);
		return null;
        }
    // Checks against aIP, which holds only host and infohost.
    if (authIP) {
	    if (!aIP.authIP(clientHostAddr.getAddress())) {
		ISLog.log(0," client Host "+clientHost+" is not authorized");
		return null;
	    }
    }
	s.clientHostAddr = clientHostAddr;
	s.infoHostAddr = this.infohostAddr;
	s.proxyHostAddr = this.hostAddr;

	// When no router exists, one is started and its port becomes both the session's port and this
	// proxy's port.
	if(isr==null) {
	  startRouter();
          s.proxyPort=isr.port;
          port=s.proxyPort;
        }

	// ISSessionMgrRequestProcessor builds the create request, which is sent as message type 0.
	ISSessionMsg m = ISSession
		.genMsg(s,0,ISSessionMgrRequestProcessor
		.genOptimizedRequest(0,s),(byte)0);

        ISLog.log(1,"ISSessionProxy before routeMsg()");
	// The proxy's own request is not waited for and returns before the addSession below. Its
	// answer arrives later as ISSESSIONID through checkMsgQueue.
	if( user.equals("SessionProxy") )
	{
	    routeMsg(m,false);
	    return s;
	}
	else
	    routeMsg(m);
    ISLog.log(1,"ISSessionProxy after routeMsg()");
    // A reply such as "ISSESSIONID=1234" splits on '=' into a name and 1234, which becomes the
    // session's key and ID before it is stored in sT. An empty reply or a non-numeric ID yields
    // null.
    if( m.getMessageLength()!=0 ) {
        String tmp1=null, tmp2=null;
		StringTokenizer st = new StringTokenizer(tmp1=ISSessionMsg.getMsgStr(m),"=");
		if(ISLog.isLogEnabled(3))
		{
		ISLog.log(3,"ISSessionProxy ISSessionAgent return token counts : "+st.countTokens());
		ISLog.log(3,"ISSessionProxy tmp1 : "+tmp1);
		}
		tmp2 = st.nextToken();
		if(ISLog.isLogEnabled(3))
		ISLog.log(3,"ISSessionProxy tmp2 : "+tmp2);


		String SID = st.nextToken();
		s.sessionKey=SID;
		try
		{
		s.sessionID= Long.parseLong(SID);
		} catch (NumberFormatException e) {
		ISLog.log(0,"ISSessionProxy create session failed");
		return null;
		}
                				   addSession(s);
		return s;
	} else return null;
  }


	/**
	 * Looks up live sessions only; timed-out ones are in tT and need getTimeoutSession.
	 */
	public ISSession getSession(String skey) {
	    Object oSession = sT.get(skey);
	    if(oSession==null) {
		if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy session "+skey+" does not exist");
		return null;
	    }
	    else return (ISSession)oSession;
	}

	/**
	 * Stores the session and bumps the count under the static lock, then tells each lifecycle
	 * listener. A key already present is replaced and still counted.
	 */
	public void  addSession(ISSession se) {
	    if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy add session "+se.sessionKey);

	    synchronized(lock) {
		sT.put(se.sessionKey,se);
		actSessCnt++;
	    Vector listeners = ViadorSessionUtils.getSessionLifeCycleListeners();
	    if (listeners != null)
	    {
			Enumeration e = listeners.elements();
			ISSessionLifeCycleEvent sessionEvent = new ISSessionLifeCycleEvent(se.sessionKey);
			while( e.hasMoreElements() )
			{
			    ISSessionLifeCycleListener isListener =
						(ISSessionLifeCycleListener) e.nextElement();
			isListener.sessionCreated( sessionEvent );
			}
		}

	    }

	}

	/**
	 * A found session has its bound servlet session invalidated and the count lowered. Listeners
	 * hear sessionRemoved even when the key was absent.
	 */
	public void removeSession(String skey) {
	    if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy removed session "+skey);

	    synchronized(lock) {
		Object oSession = sT.remove(skey);
		if(oSession != null) {
		HttpSession sess = ((ISSession)oSession).getServletSession();
		if(sess != null) {
		    sess.invalidate();
		}
		actSessCnt--;
		   }
		Vector listeners = ViadorSessionUtils.getSessionLifeCycleListeners();
		if (listeners != null)
		{
		   Enumeration e = listeners.elements();
		   ISSessionLifeCycleEvent sessionEvent = new ISSessionLifeCycleEvent(skey);
			while( e.hasMoreElements() )
			{
			    ISSessionLifeCycleListener isListener =
						(ISSessionLifeCycleListener) e.nextElement();
			    isListener.sessionRemoved( sessionEvent );
			}
		}

	    }

	}

	/**
	 * Moves the entry from sT to tT with its queues intact and lowers the active count; an unknown
	 * key changes nothing. No listener is told.
	 */
	public void moveSession(String skey) {
	   if(ISLog.isLogEnabled(2))  ISLog.log(2,"ISSessionProxy moved session "+skey+" to timeout queue");

		synchronized(lock) {
	    	Object oSession = sT.remove(skey);
	    	if( oSession!=null ) {
	    		tT.put(skey,oSession);
			actSessCnt--;
	    	}
		}

	}

	public ISSession getTimeoutSession(String skey) {
	   if(ISLog.isLogEnabled(2))  ISLog.log(2,"ISSessionProxy retrieve session "+skey+" from timeout queue");

		Object oSession = tT.get(skey);

                if(oSession==null) {
		      if(ISLog.isLogEnabled(1)) ISLog.log(1,"ISSessionProxy session "+skey+" does not exist in timeout queue");
		      return null;
                       }
	    	else return (ISSession)oSession;

	}

	/**
	 * Drops the session from tT and empties its message and event stacks; an unknown key is
	 * ignored.
	 */
	public void removeTimeoutSession(String skey) {

			synchronized(lock) {
			   	if(ISLog.isLogEnabled(2)) ISLog.log(2,"ISSessionProxy removed session "+skey+" from timeout queue");
			   	ISSession s = (ISSession)tT.remove(skey);
			   	if( s !=null ) {
					if( s.msgQ!=null ) s.msgQ.removeAllElements();
					if( s.eventQ!=null ) s.eventQ.removeAllElements();
			   	}

			}

	}

  public boolean bindSession(ISSession se, String appl) {



	return false;
  }

	public int getActSessions() {
		return this.actSessCnt;
	}

	/**
	 * Builds a session for a servlet request. The pooled login processor parses credentials, the
	 * client host and address are chosen, and the access and intranet rules from setup are
	 * applied; newSession is then called and the result bound to the HttpSession. A null query
	 * means the request is being answered directly, so failures are also sent to res as HTTP
	 * errors. Returns null on any failure.
	 */
	public ISSession createSession(HttpServletRequest req, HttpServletResponse res, HttpSession servletSession, String query)
	{
		// call proxy to get a session
		String  user = "null";
		String  password = "null";
		String  servletName = viadorServlet;
		String  clientHost = null;
		String  clientHostAddr = req.getRemoteAddr();
		int     clientPort = req.getServerPort();
		boolean intranet = true;
		boolean secure = true;
		boolean useReq = false;
		ISSession se = null;
        LoginRequestProcessorIfc loginReqProc = RequestProcessorFactory.getInstance().getLoginRequestProcessor();
        loginReqProc.process(req);
		if (query == null) {
				useReq = true;
		}

        /* ReqProcessor.getLoginInfo method returns a LoginInfo object  */
        LoginInfo loginInfo = loginReqProc.getLoginInfo();

		// The clienthost and clientip parameters are honoured only when the caller's address is
		// one of hostIps. Otherwise the remote host name is used, or this proxy's host when the
		// caller is hostIP itself.
		String client_Host = req.getParameter("clienthost");
		String client_IP = req.getParameter("clientip");
        if (client_Host == null) {
            if (clientHostAddr.equals(this.hostIP)) {
                clientHost = this.host;
            } else {
                clientHost = req.getRemoteHost();
            }
        } else {
            if(compareIP(clientHostAddr)){
                clientHost = client_Host;
                clientHostAddr = client_IP;
            }
        }

        if (clientHost == null) {
            clientHost = "localhost";
        }
        // client authorization
        if (this.authIP) {
			// Checks the network allow and deny lists built by setup; a denied client gets 403
			// when useReq is set.
			if (this.netAuthIP != null) {
				if (!this.netAuthIP.authIP(IPString2Byte(clientHostAddr))) {
					ISLog.log(0,
						"SessionProxy: client host "
						+ clientHost
						+ " not authorized");
					if (useReq) {
						try {
							res.sendError(
								HttpServletResponse.SC_FORBIDDEN,
								clientHost + " not authorized ");
						} catch (Exception e) {
						}
					}
					return null;
				}
			}
		}
        // Without intranet checking, every client counts as intranet.
        if (this.chkIntraNet) {
			if (this.intraNet != null) {
				intranet = this.intraNet.isIntraNet(IPString2Byte(clientHostAddr));
			}
		}

        // isSecured forces the secure flag; otherwise only an https scheme sets it.
        if(this.isSecured){
            secure = true;
        }else{
           secure = req.getScheme().equalsIgnoreCase("https");
        }
        if(ISLog.isLogEnabled(2)) {
            ISLog.log(2,"secure value is: "+secure);
            ISLog.log(2,"Scheme is: "+req.getScheme());
        }

        // A missing Authorization header is replaced by NO_HTTP_AUTH_HEADER; the header value
        // itself is never logged.
        String httpAuthHeader = req.getHeader("Authorization");
        if (null == httpAuthHeader)
        	httpAuthHeader = ISSession.NO_HTTP_AUTH_HEADER;
        else
        {
        	if (ISLog.traceLvl == 1230)
        		ISLog.log(2, "*****Authorization header=[XXXXXX]");
        }

        // User and password stay the literal string "null" when the login info has none.
        if ( loginInfo.getPrincipal() != null)
            user = loginInfo.getPrincipal();

        if (loginInfo.getCredentials() != null)
            password = loginInfo.getCredentials();

		/* Obtain application name */
		String appl   = req.getParameter("APPL");
		// A missing APPL parameter, or the text "null" in any case, falls back to LOGIN_APPL_NAME.
		if(appl == null || appl.equalsIgnoreCase("null"))
		    appl = LOGIN_APPL_NAME;

		// The cookie flag is passed on only when cookie support is on.
		se = newSession(appl,loginInfo.isAuthenticated(),
                    ((ViadorSessionUtils.isCookieSupportOn()) ? loginInfo.isCookieAccepted() : false),
                    user, password, clientHost, clientHostAddr , clientPort, this.host, this.port, intranet,  secure, servletName, httpAuthHeader);

		if (se == null) { //error - can't create session
			ISLog.log(0,"SessionProxy can't create a new session, "+clientHostAddr+" not authorized, or Session server may be down");
              if( useReq ) {
				try {
				  res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service not available");
				} catch (Exception e) {}
			  }
			return null;
		}
		// Binds both ways: the ISSession keeps the HttpSession, which removeSession later
		// invalidates, and the HttpSession holds the ISSession under VIADSESSION.
		se.setServletSession(servletSession); //Binding ISSession to HttpSession as well
		se.setClientHost(clientHost);
        loginReqProc.postSessionCreation(res, se);
        // Returned to the factory once the session is set up.
        RequestProcessorFactory.getInstance().returnLoginRequestProcessor(loginReqProc);
		if (se != null) {
		    // put in our private name space with a prefix
            // Viador related attributes should be put using the prefix "VIAD"
            servletSession.putValue("VIADSESSION", se);
        }
		return se;
	}


        /**
         * Sends the request and waits for the first reply chunk, then streams chunks to the
         * response until one has zero length, fetching each next chunk with sess.pickup. The first
         * chunk may be a redirect or a content type, and the second a file name; those become
         * headers instead of body bytes. A logout flag on any chunk, or on the final message,
         * removes the session afterwards. The reqId argument is not used.
         */
        public void execReq(int reqId, ISSessionMsg m,
                        HttpServletResponse res, String contentType, ISSession sess,
                        boolean isPolling) throws IOException {

                ServletOutputStream out = null;
                int cnt=0;
                byte[] msgBody = null;
                int msgLen = 0;
                int seq=0;
                boolean ctset=false;
                boolean cdset=false;
                boolean logout=false;
                boolean redirect = false;
                if( m!=null )
                {
        routeMsg(m);
        while((msgLen=m.getMessageLength())!=0)
                {

          msgBody = m.getMessageBody();
          byte flag = m.getFlag();

          ctset=false;
          cdset=false;

          if( ISLog.isLogEnabled(2) ) {
                String msg = InfoLog.getDateTime(new Date())+" Servlet SID="+
                                sess.getSessionID()+"  Cnt="+cnt+"  MID="+m.msgID+"  Len="+msgLen;
                if(ISLog.isLogEnabled(3) ) {
                try{
                msg = msg+"  >"+new String(msgBody,0,msgLen)+"<";
                } catch (Exception e){
                }
                }
                ISLog.log(0,msg);
          }
                // A first chunk that starts with the 10 characters "Location: " turns the whole
                // response into a redirect; msgLen>9 ensures those 10 bytes exist.
                if( seq==0 && msgLen>9 ) {
                        String lead = new String(msgBody,0,10);
                        if(lead.equals("Location: ") ) redirect = true;
                }

                if( redirect ) {
                        redirect(res,m);
                        return;
                }

                // When ISSession.bit reports flag 2 on the first chunk, its body is the content
                // type and is not written.
                if(seq==0) {
                  flag = m.getFlag();
                  if(ISSession.bit(flag,(byte)2) ) {
                       res.setContentType(new String(msgBody,0,msgLen));
                   ctset=true;
                  } else res.setContentType(contentType);
                }
                // Polling responses are always sent as octet-stream, overriding the content-type
                // step.
                if(isPolling) res.setContentType("application/octet-stream");
                if(out==null) out = res.getOutputStream();
                // With flag 4, the second chunk's body, decoded as ISO-8859-1, becomes the inline
                // file name.
                if(seq==1) {
                  flag = m.getFlag();
                  if(ISSession.bit(flag,(byte)4)) {
                 cdset=true;
                 res.setHeader("Content-Disposition","inline;filename=\""+new String(msgBody,0,msgLen,"ISO8859_1")+"\"");
                  }
                }
                if(!ctset && !cdset) {
                   //Write the message...
                   out.write(msgBody, 0, msgLen);
                   out.flush();
                }
        seq++;
                flag = m.getFlag();
                if(ISSession.bit(flag,(byte)1) )
           logout = true;

		// The current message is released before pickup fetches the next chunk into m.
		m.releaseMsg();
                m = sess.pickup(m);
                cnt++;
        }

        // The final message's flag is also checked, since the loop ends on a zero-length message
        // without inspecting it.
        if( logout || ISSession.bit(m.getFlag(),(byte)1) ) {
                removeSession(String.valueOf(sess.getSessionID()));
                if(ISLog.isLogEnabled(2)) ISLog.log(2," Session SID="+sess.getSessionID()+" was removed!");
        }

        if(ISLog.isLogEnabled(2)) ISLog.log(2,  InfoLog.getDateTime(new Date())+" Servlet SID="+
                                                sess.getSessionID()+"  Cnt="+cnt+"  MID="+m.msgID+"  OVER");
                }

    }
        /**
         * Drops the leading "Location: " (10 characters) and sends 302 with the rest as the
         * Location header, so "Location: /x" gives "/x". The whole body array is decoded, not just
         * msgLen bytes.
         */
        void redirect(HttpServletResponse res, ISSessionMsg msg) {
         //capture Location header for redirect
         String url = new String(msg.getMessageBody());
         url = url.substring(10);
         try {
         res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
         res.setHeader("Location",url);
         } catch (Exception e){
         e.printStackTrace();
         }
        }


    byte[] IPString2Byte(String hostIP) {
        byte[] ip = new byte[4];
        int index = 0, index1 = 0;
        String val = null;

        if (hostIP.indexOf(':') != -1) { // IPv6: one that does not parse matches no entry
            try {
                return InetAddress.getByName(hostIP).getAddress();
            } catch (UnknownHostException e) {
                return new byte[0];
            }
        }
        for (int i=0; i < 4; i++)
        {
            index1 = hostIP.indexOf('.', index);
            if (i == 3)
            {
                val = hostIP.substring(index);
            }
            else
            {
                val = hostIP.substring(index, index1);
            }
            ip[i] = (byte) Integer.parseInt(val);
            index = index1 + 1;
        }

        return ip;
    }


	/**
	 * Exact string match of the caller's address against hostIps; a null list or a null address
	 * returns false.
	 */
	public boolean compareIP(String ip) {
	   boolean result = false;

    if((this.hostIps==null || ip==null) ) return false;

	   for(int i=0; i<this.hostIps.length; i++){
	     result = ip.equals(this.hostIps[i]);
	     if(result==true) return true;
	   }

	   return result;
	}
	/**
	 * Stores the security settings used by createSession and newSession. With authIP on, the allow
	 * and deny strings are parsed into host pairs and loaded into a new netAuthIP; with
	 * chkIntraNet on, intraNetStr fills a new intraNet. Each list is logged when tracelevel is 2
	 * or more. A flag left off keeps its previous list object.
	 */
	public void setup(int tracelevel, boolean authIP, String hostIP,
		String[] hostIps, boolean chkIntraNet, boolean isSecured,
		String allowStr, String disallowStr, String intraNetStr, String servletName) {

	    this.tracelevel = tracelevel;
	    this.authIP = authIP;
	    this.hostIP = hostIP;
	    this.hostIps = hostIps;
	    this.chkIntraNet = chkIntraNet;
	    this.isSecured = isSecured;
	    this.viadorServlet = servletName;
	    if (authIP) {
		this.netAuthIP = new ISAuthIP();
		String[][] ah = ISAuthIP.parseHostArray(allowStr);
		if (ah != null) {
		    for (int i=0; i < ah.length; i++) {
			this.netAuthIP.addAllowed(ah[i][0], ah[i][1]);
		    }
		}
		String[][] dh = ISAuthIP.parseHostArray(disallowStr);
		if (dh != null) {
		    for (int i=0; i < dh.length; i++) {
			this.netAuthIP.addDisAllowed(dh[i][0], dh[i][1]);
		    }
		}
		if (tracelevel >= 2) {
			   ISLog.log(0, this.netAuthIP.toString());
		}
	    }
	    if (chkIntraNet) {
		this.intraNet = new ISIntraNet();
		String[][] in = ISIntraNet.parseHostArray(intraNetStr);
		if (in != null) {
		    for (int i=0; i < in.length; i++) {
			this.intraNet.addAllowed(in[i][0], in[i][1]);
		    }
		}
		if (tracelevel >= 2) {
			   ISLog.log(0, this.intraNet.toString());
		}
	    }
	}

}
