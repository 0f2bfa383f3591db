/*
 * Client-side session manager that reaches a remote session manager through one router and keeps a
 * single client session. init resolves the local and info-space host addresses, starts a router
 * thread when none was supplied, and opens a bootstrap session before marking itself initialized.
 * routeMsg gives each outgoing message a new number, records it in msgQ when a reply is awaited,
 * and passes it to the router. The router delivers incoming messages to addMsg, which matches
 * replies to waiting messages by that number and queues everything else on the client session.
 * Shared state (initialized, router, port, msgNo) is guarded by lock, while msgQ is guarded by its
 * own monitor.
 */
package selrivik.SessionMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

public class ISSessionClient implements ISSessionInt {
    boolean initialized = false;
    boolean shutdown = false;
    String host;
    InetAddress hostAddr;
    /**
     * Local port for the router; when it is zero after the router is created, init takes the
     * router's port, and setRouter(null) puts it back to zero.
     */
    int port = 6996;
    String infohost;
    InetAddress infohostAddr;
    int infoport = 7000;
    ISSession clientSess = null;
    ISSessionRouter isr = null;
    Stack rcvQ = null;
    Object lock = new Object();
    /**
     * Message counter advanced under lock by getNextMsgNo, so the first message sent gets ID 1.
     */
    int msgNo = 0;
    /**
     * Outgoing messages awaiting a reply, keyed by the decimal string of their message ID, for
     * example "7" for message 7; every access synchronizes on this table.
     */
    Hashtable msgQ = new Hashtable(16);
    int actSessCnt = 0;
    /**
     * Instance number, used here only in the newSession log line.
     */
    int instID = -1;
    static final String version = ISVersion.getV();

    /**
     * Defaults to instance -1, local port 6996 and info space localhost:7000 with no router;
     * nothing connects until init runs.
     */
    public ISSessionClient() {
        this(-1, 6996, "localhost", 7000, null);
    }

    public ISSessionClient(int inst, int port, String infohost, int infoport) {
        this(inst, port, infohost, infoport, null);
    }

    public ISSessionClient(int inst, int port, String infohost, int infoport, ISSessionRouter r) {
        this.instID = inst;
        this.port = port;
        this.infohost = infohost;
        this.infoport = infoport;
        this.isr = r;
    }

    /**
     * Also sets the local host name; when it stays null, init uses the machine's local host
     * instead.
     */
    public ISSessionClient(int inst, int port, String infohost, int infoport, ISSessionRouter r, String host) {
        this.instID = inst;
        this.port = port;
        this.infohost = infohost;
        this.infoport = infoport;
        this.isr = r;
        this.host = host;
    }

    /**
     * Runs at most once while initialized is true; repeated calls and calls through startUp or
     * routeMsg return without work.
     */
    public void init() {
        synchronized (this.lock) {
            if (!this.initialized) {
                try {
                    if (this.host != null) {
                        // With preferIPv4Stack set to "false", the first resolved address whose
                        // text contains a colon (an IPv6 address) is chosen, otherwise the normal
                        // lookup result; a host with one IPv4 and one IPv6 address therefore
                        // yields the IPv6 one.
                        if ("false".equals(System.getProperty("java.net.preferIPv4Stack"))) {
                            boolean ipv6map = false;
                            InetAddress[] inetAddres = InetAddress.getAllByName(this.host);

                            for(int i = 0; i < inetAddres.length; ++i) {
                                if (inetAddres[i].toString().indexOf(":") != -1) {
                                    this.hostAddr = inetAddres[i];
                                    ipv6map = true;
                                    break;
                                }
                            }

                            if (!ipv6map) {
                                this.hostAddr = InetAddress.getByName(this.host);
                            }
                        } else {
                            this.hostAddr = InetAddress.getByName(this.host);
                        }
                    }

                    // hostAddr is still null here only when no host name was given, since a failed
                    // lookup throws instead.
                    if (this.hostAddr == null) {
                        this.hostAddr = InetAddress.getLocalHost();
                        this.host = this.hostAddr.getHostName();
                    }

                    if ("false".equals(System.getProperty("java.net.preferIPv4Stack"))) {
                        boolean ipv6map = false;
                        InetAddress[] inetAddres = InetAddress.getAllByName(this.infohost);

                        for(int i = 0; i < inetAddres.length; ++i) {
                            if (inetAddres[i].toString().indexOf(":") != -1) {
                                ipv6map = true;
                                this.infohostAddr = inetAddres[i];
                                break;
                            }
                        }

                        if (!ipv6map) {
                            this.infohostAddr = InetAddress.getByName(this.infohost);
                        }
                    } else {
                        this.infohostAddr = InetAddress.getByName(this.infohost);
                    }
                } catch (UnknownHostException e) {
                    System.out.println("ISSessionClient UnknownHostException error : " + this.infohost);
                    return;
                }

                // A router is built only when none was passed in, and it runs on its own thread.
                if (this.isr == null) {
                    this.isr = new ISSessionRouter(this.host, this.port, this, this.infohost, this.infoport);
                    (new Thread(this.isr)).start();
                }

                // Port zero asks for any local port, so the actual one is read back from the
                // router.
                if (this.port == 0) {
                    this.port = this.isr.getPort();
                }

                // The bootstrap session uses user "SessionClient", which newSession accepts before
                // initialized is set; the local host and port serve as both client and proxy
                // address.
                ISSession tempSess = this.newSession("SessionAgent", "SessionClient", "SessionClient", this.host, this.port, this.host, this.port);
                // On failure the router is stopped and dropped; setRouter(null) also clears
                // initialized, clientSess and port, so a later init starts over.
                if (null == tempSess) {
                    System.out.println("ISSessionClient initialization failed, server may be down");
                    ISSessionRouter r = this.isr; // its thread may have dropped it already
                    if (r != null) {
                        r.shutDown();
                        r.disconnect();
                    }
                    this.setRouter(null);
                    this.shutDown();
                    return;
                }

                // initialized is set only if the router is still attached after the bootstrap
                // exchange.
                if (this.isr != null) {
                    this.initialized = true;
                    System.out.println("ISSessionCLient initialized");
                }
            }
        }
    }

    public synchronized void startUp() {
        this.startUp(this.port, this.infohost, this.infoport);
    }

    /**
     * New port and info-space settings are applied only before initialization; once initialized
     * this call changes nothing.
     */
    public synchronized void startUp(int port, String infohost, int infoport) {
        synchronized (this.lock) {
            if (!this.initialized) {
                this.port = port;
                this.infohost = infohost;
                this.infoport = infoport;
                this.init();
            }

        }
    }

    /**
     * Only flags shutdown and drops the client session; the router keeps running.
     */
    public synchronized void shutDown() {
        this.shutdown = true;
        if (this.clientSess != null) {
            this.clientSess = null;
        }

    }

    public void finalize() {
        if (this.initialized && this.clientSess != null) {
            // Asks the server to remove the client session, routed with waitOpt true like any
            // default routeMsg call.
            this.routeMsg(ISSession.genMsg(this.clientSess, 0L, "REMOVESESSION ISSESSIONID=" + String.valueOf(this.clientSess.sessionID), (byte)0));
        }

        if (this.isr != null) {
            this.isr.shutDown();
        }

    }

    /**
     * Replaces clientSess with a fresh session and fresh queues; session ID 1 marks it as not yet
     * assigned by the server, which newSession checks to decide between rebinding and creating.
     */
    private ISSession initClientSession() {
        this.clientSess = new ISSession("SessionClient", true, false, "SessionClient", "SessionClient", this.host, this.port, this.infohost, this.infoport, this.host, this.port, false, "none", ISSession.NO_HTTP_AUTH_HEADER);
        this.clientSess.sessionMgr = this;
        this.clientSess.sessionID = 1L;
        this.clientSess.sessionKey = String.valueOf(this.clientSess.sessionID);
        this.clientSess.infoHostAddr = this.infohostAddr;
        this.clientSess.proxyHostAddr = this.hostAddr;
        this.clientSess.msgQ = new Stack();
        this.clientSess.eventQ = new Stack();
        return this.clientSess;
    }

    private int getNextMsgNo() {
        synchronized (this.lock) {
            ++this.msgNo;
            return this.msgNo;
        }
    }

    public void routeMsg(ISSessionMsg m) {
        this.routeMsg(m, true, 0L);
    }

    public void routeMsg(ISSessionMsg m, boolean waitOpt) {
        this.routeMsg(m, waitOpt, 0L);
    }

    /**
     * When no router exists, init runs first and the message's source port is set to the possibly
     * updated local port; the two shorter overloads pass a wait time of 0.
     */
    public void routeMsg(ISSessionMsg m, boolean waitOpt, long waittime) {
        if (this.isr == null) {
            this.init();
            m.fromPort = this.port;
        }
        int msgID = this.getNextMsgNo();
        m.setMsgID(msgID);
        synchronized (this.msgQ) {
            // The entry is recorded before the router sends the message, so a fast reply can
            // already find it in addMsg; before initialization every message is recorded, even
            // without waiting.
            if (waitOpt || !this.initialized) {
                this.msgQ.put(String.valueOf(m.msgID), m);
            }
        }

        if (this.isr != null) {
            this.isr.route(m);
        }
        // Only request messages (type 0) with waitOpt block the caller until the reply fills them
        // or the wait ends.
        if (m.msgType == 0 && waitOpt) {
            m.waitForWkr(waittime);
        }

    }

    synchronized void notifyWaiter() {
        this.notifyAll();
    }

    /**
     * Waits on this object's monitor for up to sec seconds, for example 5000 ms for sec 5;
     * notifyWaiter, called from addMsg, ends the wait early.
     */
    synchronized void waitForServer(int sec) {
        try {
            this.wait(sec * 1000);
        } catch (InterruptedException e) {
        }

    }

    /**
     * A reply is recognized by its message ID: if the ID is waiting in msgQ, its entry is removed
     * whatever the type.
     */
    public void addMsg(ISSessionMsg msg) {
        ISSessionMsg m = null;
        String msgid = String.valueOf(msg.msgID);
        synchronized (this.msgQ) {
            m = (ISSessionMsg) this.msgQ.get(msgid);
            if (m != null) {
                this.msgQ.remove(msgid);
            } else {
                System.out.println("ISSessionClient session " + msg.reqSessionID + " not waiting for msg " + msgid);
            }
        }

        // Unmatched messages and matched ones that are not replies (type 1) are queued instead:
        // events (type 2) go to eventQ and all other types to msgQ.
        if (m == null || msg.msgType != 1) {
            System.out.println("ISSessionClient addMsg() to session MsgQ for session " + msg.reqSessionID);
            ISSession s = this.getSession(String.valueOf(msg.reqSessionID));
            if (s == null) {
                s = this.clientSess;
                System.out.println("ISSessionClient add a msg to proxySess.msgQ/eventQ");
            }

            if (msg.msgType != 2) {
                if (s.msgQ == null) {
                    s.msgQ = new Stack();
                }

                synchronized (s.msgQ) {
                    s.msgQ.push(msg);
                }
            } else if (msg.msgType == 2) {
                if (s.eventQ == null) {
                    s.eventQ = new Stack();
                }

                synchronized (s.eventQ) {
                    s.eventQ.push(msg);
                }
            }

            // Threads blocked in waitForServer are woken when the message lands on the client
            // session.
            if (s.sessionID == this.clientSess.sessionID) {
                this.notifyWaiter();
            }
        } else {
            System.out.println("ISSessionClient addMsg() for session " + msg.reqSessionID);
            m.setMessageBody(msg);
            m.qryLen = msg.qryLen;
            m.msgType = 1;
            m.notifyWaiter();
        }

    }

    public ISSession newSession(String appl, String user, String password, String clientHost, int clientPort, String host, int port) {
        return this.newSession(appl, user, password, clientHost, clientPort, host, port, true, false, "none");
    }

    public ISSession newSession(String appl, String user, String password, String clientHost, int clientPort, String proxyHost, int proxyPort, boolean intranet, boolean secure, String servletName) {
        return this.newSession(appl, false, false, user, password, clientHost, clientPort, proxyHost, proxyPort, intranet, secure, servletName, ISSession.NO_HTTP_AUTH_HEADER);
    }

    /**
     * Accepted only after initialization or for the bootstrap user; a session whose ID is no
     * longer 1 is reused and rebound to the application instead of being created again.
     */
    public ISSession newSession(String appl, boolean isAuthenticated, boolean useCookie, String user, String password, String clientHost, int clientPort, String proxyHost, int proxyPort, boolean intranet, boolean secure, String servletName, String httpAuthHeader) {
        if (this.initialized || user.equals("SessionClient")) {
            if (this.clientSess != null && this.clientSess.sessionID != 1L) {
                this.clientSess.user = user;
                this.clientSess.password = password;
                this.clientSess.applName = appl;
                if (this.bindSession(this.clientSess, appl)) {
                    return this.clientSess;
                }

                return null;
            }

            System.out.println("ISSessionClient " + this.instID + " newSession for Appl: " + appl + " , user: " + user + "\n" + "    clientHost   : " + clientHost + " , clientPort : " + clientPort + "\n" + "    intranet     : " + intranet + " , secure : " + secure + "\n" + "    servlet name : " + servletName);
            ISSession s = this.initClientSession();
            s.user = user;
            s.password = password;
            s.applName = appl;
            s.setHttpAuthHeader(httpAuthHeader);
            s.sessionMgr = this;
            s.clientHost = clientHost;
            s.clientPort = clientPort;
            InetAddress clientHostAddr = null;

            try {
                if ("false".equals(System.getProperty("java.net.preferIPv4Stack"))) {
                    boolean ipv6map = false;
                    InetAddress[] inetAddres = InetAddress.getAllByName(clientHost);

                    for(int i = 0; i < inetAddres.length; ++i) {
                        if (inetAddres[i].toString().indexOf(":") != -1) {
                            clientHostAddr = inetAddres[i];
                            ipv6map = true;
                            break;
                        }
                    }

                    if (!ipv6map) {
                        clientHostAddr = InetAddress.getByName(clientHost);
                    }
                } else {
                    clientHostAddr = InetAddress.getByName(clientHost);
                }
            } catch (UnknownHostException e) {
                System.out.println("client UnknownHostException error");
                return null;
            }

            s.clientHostAddr = clientHostAddr;
            s.infoHostAddr = this.infohostAddr;
            s.proxyHostAddr = this.hostAddr;
            s.secure = secure;
            s.servletName = servletName;
            // The request is built from clientSess, which initClientSession has just set to s.
            ISSessionMsg m = ISSession.genMsg(this.clientSess, 0L, ISSessionMgrRequestProcessor.genOptimizedRequest(0, this.clientSess), (byte)0);
            System.out.println("ISSessionProxy before routeMsg()");
            this.routeMsg(m, true, 4000L);
            System.out.println("ISSessionProxy after routeMsg()");
            // An empty body means no reply filled the message within the wait; otherwise the body
            // is split at '=' and the second token becomes the key and ID, so "X=42" gives key
            // "42" and ID 42.
            if (m.getMessageLength() != 0) {
                StringTokenizer st = new StringTokenizer(new String(m.getMessageBody()), "=");
                st.nextToken();
                String SID = st.nextToken();
                s.sessionKey = SID;

                try {
                    s.sessionID = Long.parseLong(SID);
                } catch (NumberFormatException e) {
                    System.out.println("ISSC: newSession error: " + e);
                    return null;
                }

                return s;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Only the single client session can be found, by its ID in decimal, for example "1" before
     * the server assigns one.
     */
    public ISSession getSession(String skey) {
        return this.clientSess != null && String.valueOf(this.clientSess.sessionID).equals(skey) ? this.clientSess : null;
    }

    /**
     * No-op, since this client tracks just the one session held in clientSess.
     */
    public void addSession(ISSession se) {
    }

    public void removeSession(String skey) {
    }

    /**
     * Sends a BINDSESSION request carrying the user, password and application name and waits with
     * a wait time of 2000; binding counts as successful when the reply body is not empty.
     */
    public boolean bindSession(ISSession se, String appl) {
        System.out.println("ISSessionClient Bind current Session to " + appl);
        String bindMsg = "BINDSESSION USER=" + se.user + " PASSWORD=" + se.password + " APPL=" + appl;
        ISSessionMsg m = ISSession.genMsg(se, bindMsg, (byte)0);

        try {
            this.routeMsg(m, true, 2000L);
        } catch (Exception e) {
            System.out.println("ISSC: unable to send message.");
            return false;
        }

        return m.getMessageLength() != 0;
    }

    /**
     * Always reports one active session.
     */
    public int getActSessions() {
        return 1;
    }

    /**
     * Passing null resets the client, so the next routeMsg runs init again and builds a new
     * router.
     */
    public void setRouter(ISSessionRouter router) {
        this.isr = router;
        if (this.isr == null) {
            this.initialized = false;
            this.clientSess = null;
            this.port = 0;
        }

    }
}
