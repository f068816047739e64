/*
 * Tracks which chunks are confirmed sent (set) apart from those a runner has claimed (tempSet).
 * Claiming through nextMessage keeps two runners from taking the same chunk.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.util.FixedBitSet;

class SentHistoryManager {

	private int startPoint = 0;

	private FixedBitSet set; // flag array, true sent; false not sent.
	private FixedBitSet tempSet;

	SentHistoryManager(FixedBitSet set) {
		this.set = set;
		this.tempSet = set.clone();
	}

	synchronized int nextMessage() {
		// The search resumes from the last claimed index; -1 means no unclaimed chunk is left.
		int result = tempSet.nextClearBit(startPoint);
		if (result != -1) {
			tempSet.set(result);
			startPoint = result;
		}
		return result;
	}

	synchronized void updateSet(int num, boolean sent) {
		this.set.set(num, sent);
	}

	int getSetSize() {
		return set.size();
	}

	synchronized boolean isSentAll() {
		// True only when every bit in the confirmed set is on.
		return set.size() == set.cardinality();
	}
}
