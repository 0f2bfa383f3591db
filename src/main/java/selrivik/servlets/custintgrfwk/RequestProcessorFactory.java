/*
 * One shared factory keeps returned processors on a stack and pops the most recently returned one.
 */
package selrivik.servlets.custintgrfwk;

import java.util.Stack;

/**
 * Hands out login request processors and takes them back for reuse.
 */
public class RequestProcessorFactory {
	static RequestProcessorFactory instance = new RequestProcessorFactory();
	Stack pool = new Stack();

	public static RequestProcessorFactory getInstance() {
		return instance;
	}

	public LoginRequestProcessorIfc getLoginRequestProcessor() {
		synchronized (pool) {
			// A new DefaultLoginRequestProcessor is made only when the stack is empty.
			return pool.isEmpty() ? new DefaultLoginRequestProcessor() : (LoginRequestProcessorIfc)pool.pop();
		}
	}

	public void returnLoginRequestProcessor(LoginRequestProcessorIfc p) {
		pool.push(p);
	}
}
