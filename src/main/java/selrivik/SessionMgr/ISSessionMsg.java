package selrivik.SessionMgr;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A message between the session manager and its proxies and clients: a header of
 * ISRouter.HEADERSIZE bytes, big-endian, and a body.
 *
 * <pre>
 *  0  8 reqSessionID     24 16 fromHost (16-byte address, IPv4 as IPv4-mapped)
 *  8  1 msgType          40 16 reqHost
 *  9  1 msgFlag          56 10 0
 * 10  1 1: body deflated 66  4 msgID
 * 12  4 qryLen           70  4 body length
 * 16  4 fromPort
 * 20  4 reqPort
 * </pre>
 */
public class ISSessionMsg {
	static final byte[] EMPTY = new byte[0];
	/** How long a request waits for its reply when the caller gives no time. */
	static final long DEFAULT_WAIT = 60000;

	public long reqSessionID;
	/** 0 request, 1 reply, 2 event; 0x10 more parts follow, 0x20 the last part */
	public byte msgType;
	/** 1 logout, 2 content type, 4 file name */
	public byte msgFlag;
	public int qryLen;
	public String fromHost;
	public int fromPort;
	public String reqHost;
	public int reqPort;
	public int msgID;
	boolean compressed = false;
	byte[] msgBody = EMPTY;
	boolean replied = false;

	public ISSessionMsg(long sid, String fromHost, int fromPort, String reqHost, int reqPort, byte[] body, byte type) {
		reqSessionID = sid;
		this.fromHost = fromHost;
		this.fromPort = fromPort;
		this.reqHost = reqHost;
		this.reqPort = reqPort;
		msgBody = body;
		msgType = type;
	}

	/** A received message: its header and length bytes of body from offset. */
	public ISSessionMsg(byte[] header, byte[] body, int offset, int length) {
		// Masking the low half keeps its sign from spreading over the high half. Bytes 00 00 00 01
		// FF FF FF FF give 8589934591.
		reqSessionID = ((long)readInt(header, 0) << 32) | (readInt(header, 4) & 0xFFFFFFFFL);
		msgType = header[8];
		msgFlag = header[9];
		compressed = header[10] == 1;
		qryLen = readInt(header, 12);
		fromPort = readInt(header, 16);
		reqPort = readInt(header, 20);
		fromHost = readHost(header, 24);
		reqHost = readHost(header, 40);
		msgID = readInt(header, 66);
		// The body is copied, so the caller's buffer may be reused.
		msgBody = Arrays.copyOfRange(body, offset, offset + length);
	}

	public static int readInt(byte[] b, int off) {
		// Each byte is masked to stop sign extension; FF FF FF FE reads as -2.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}

	static String readHost(byte[] b, int off) {
		try {
			return InetAddress.getByAddress(Arrays.copyOfRange(b, off, off + 16)).getHostAddress();
		}
		catch (UnknownHostException e) {
			return null; // not reached: 16 bytes always make an address
		}
	}

	static void writeHost(byte[] b, int off, String host) {
		try {
			byte[] a = InetAddress.getByName(host).getAddress();
			if (a.length == 4) {
				// IPv4 is written IPv4-mapped: ten zero bytes, then FF FF, then the four address
				// bytes at 12..15.
				b[off + 10] = b[off + 11] = (byte)0xff;
				off += 12;
			}
			System.arraycopy(a, 0, b, off, a.length);
		}
		catch (UnknownHostException e) {
			ISLog.log(0, "**** ISSessionMsg: unknown host " + host);
		}
	}

	/** The message as it goes on the wire. */
	byte[] getBytes() {
		// ISRouter.HEADERSIZE must be at least 74, the end of the body-length field.
		byte[] b = new byte[ISRouter.HEADERSIZE + msgBody.length];
		writeInt(b, 0, (int)(reqSessionID >>> 32));
		writeInt(b, 4, (int)reqSessionID);
		b[8] = msgType;
		b[9] = msgFlag;
		b[10] = (byte)(compressed ? 1 : 0);
		writeInt(b, 12, qryLen);
		writeInt(b, 16, fromPort);
		writeInt(b, 20, reqPort);
		writeHost(b, 24, fromHost);
		writeHost(b, 40, reqHost);
		writeInt(b, 66, msgID);
		// The length written is the body as it is now, so a compressed body gives its compressed
		// length.
		writeInt(b, 70, msgBody.length);
		System.arraycopy(msgBody, 0, b, ISRouter.HEADERSIZE, msgBody.length);
		return b;
	}

	public boolean isCompress() {
		return compressed;
	}

	/** Inflates the body. @return the new length, or -1 when the body is not deflated data */
	public int decompressMsg() {
		Inflater inf = new Inflater();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		inf.setInput(msgBody);
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// Without this check, a truncated stream would make inflate return 0 forever and
				// the loop would never end.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					throw new DataFormatException("truncated");
				out.write(buf, 0, n);
			}
		}
		catch (DataFormatException e) {
			ISLog.log(0, "**** ISSessionMsg: cannot inflate msg=" + msgID + ": " + e.getMessage());
			return -1;
		}
		finally {
			// end() frees the Inflater's native memory on every path.
			inf.end();
		}
		// The body and the compressed flag change only on success; on -1 both stay as they were.
		msgBody = out.toByteArray();
		compressed = false;
		return msgBody.length;
	}

	/** A new id starts a new exchange: the reply to the last one no longer counts. */
	public synchronized void setMsgID(int id) {
		msgID = id;
		replied = false;
	}

	public void waitForWkr() {
		waitForWkr(0);
	}

	/**
	 * Waits for the reply, waittime ms (DEFAULT_WAIT when 0). Afterwards the message holds the
	 * reply's body, or none if no reply came in time.
	 */
	public synchronized void waitForWkr(long waittime) {
		// The deadline is fixed, so each wakeup waits only for the time left. An interrupt ends
		// the wait, and the interrupt status is cleared.
		long end = System.currentTimeMillis() + (waittime > 0 ? waittime : DEFAULT_WAIT);
		long left;
		while (!replied && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			}
			catch (InterruptedException e) {
				break;
			}
		}
		if (!replied)
			msgBody = EMPTY;
	}

	public synchronized void notifyWaiter() {
		// replied stays true until setMsgID, so a second waitForWkr returns at once.
		replied = true;
		notifyAll();
	}

	public synchronized void setMessageBody(ISSessionMsg m) {
		msgBody = m.msgBody;
	}

	public byte[] getMessageBody() {
		return msgBody;
	}

	public int getMessageLength() {
		return msgBody.length;
	}

	public byte getFlag() {
		return msgFlag;
	}

	public void releaseMsg() {
		msgBody = EMPTY;
	}

	/** The body as text, or null when there is none. */
	public static String getMsgStr(ISSessionMsg m) {
		// An empty body gives null, not "". Decoding uses the default charset.
		return m.msgBody.length == 0 ? null : new String(m.msgBody);
	}
}
