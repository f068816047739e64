package com.fensalor.mq.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The blocking queue's selective take on a queue in natural order (built without a comparator).
 */
public class PriorityBlockingQueueTest {

	@Test(timeout = 10000)
	public void takeWithSelectorInNaturalOrder() {
		PriorityBlockingQueue<Integer> q = new PriorityBlockingQueue<Integer>();
		q.put(5);
		q.put(3);
		q.put(8);
		assertEquals(Integer.valueOf(8), q.take(e -> e > 5));
		assertEquals(2, q.size());
	}
}
