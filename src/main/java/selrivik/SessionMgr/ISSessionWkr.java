package selrivik.SessionMgr;

/**
 * A worker of the session manager: takes messages from its queue and hands each one to the
 * application object of the session it is for. It waits on the manager's stack of idle workers
 * while the queue is empty.
 */
public class ISSessionWkr implements Runnable {
	ISSessionMgr mgr;
	int wkrNo;
	boolean shutdown = false;
	Thread thread;

	public ISSessionWkr(ISSessionMgr mgr) {
		this.mgr = mgr;
	}

	public void run() {
		thread = Thread.currentThread();
		while (!shutdown) {
			if (mgr.rcvQ.isEmpty())
				idle();
			// getMsg may return null; the loop then simply checks again.
			ISSessionMsg m = shutdown ? null : mgr.getMsg();
			if (m != null)
				process(m);
		}
		ISLog.log(2, "ISSessionWkr " + wkrNo + " is terminated");
	}

	private synchronized void idle() {
		// addWkr runs while this worker's lock is held. A wakeupWkr therefore blocks until wait
		// releases the lock, and is not lost.
		mgr.addWkr(this);
		try {
			wait();
		}
		catch (InterruptedException e) {
		}
	}

	synchronized void wakeupWkr() {
		notify();
	}

	void shutDown() {
		shutdown = true;
		// The interrupt breaks the wait in idle, and the loop then sees shutdown.
		if (thread != null)
			thread.interrupt();
	}

	void process(ISSessionMsg m) {
		ISSession s = mgr.getSession(String.valueOf(m.reqSessionID));
		if (s == null || s.applObj == null)
			return;
		// Only requests count as activity; replies and events do not push back the timeout.
		if (m.msgType == 0) {
			s.lastActiveTime = System.currentTimeMillis();
			// No timeout means 1814400000 ms, which is 21 days.
			s.nextTimeout = s.lastActiveTime + (s.getTimeout() == 0 ? 1814400000L : s.getTimeout());
			s.keepAlivePending = 0;
		}
		try {
			((ISSessionApplInt)s.applObj).processMsg(m);
		}
		catch (Exception e) {
			// A failing application object is logged, and the worker goes on to the next message.
			ISLog.log(0, "**** ISSessionWkr " + wkrNo + ": " + s.applName + " failed on msg=" + m.msgID + ": " + e);
		}
	}
}
