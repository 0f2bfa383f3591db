package selrivik.ClntLib;

import java.util.Vector;

/**
 * A bounded FIFO queue: append throws when the queue is full, remove blocks until an element
 * comes and returns null when the waiting thread is interrupted.
 */
public class Queue extends Vector {
	int maxQueueSize;

	public Queue(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	/** @return the queue's size after the append */
	public synchronized int append(Object o) {
		// A queue is full at maxQueueSize. Lowering the size below the current count keeps the
		// elements but refuses every append.
		if (size() >= maxQueueSize)
			throw new IllegalStateException("queue is full: " + maxQueueSize);
		addElement(o);
		// One waiter is enough, because each append adds exactly one element.
		notify();
		return size();
	}

	public synchronized Object remove() {
		// This is a loop because a woken thread may find the element already taken by another
		// remover.
		while (isEmpty()) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				return null;
			}
		}
		return remove(0);
	}

	public synchronized void setMaxQueueSize(int size) {
		maxQueueSize = size;
	}
}
