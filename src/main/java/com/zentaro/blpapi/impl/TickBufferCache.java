/*
 * Caches recent payloads and lets readers find them again by topic sequence number. Each payload
 * goes into one SequencedBuffer under a running payload number. For every topic listed with it, a
 * per-topic SequencedBuffer stores a TopicSlot pairing the topic's own sequence number with that
 * payload number. find2 and iterate go from topic number to slot to payload, accepting a hit only
 * when the stored numbers match. Callers must hold this object's monitor for add, find2 and
 * iterate, which assert it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TickBufferCache {
	private final int maxPayloadSize;
	private final int bufferSize;
	private final int defaultCapacity;

	public static class TopicSlot {
		private int topicSeqNo;
		private int payloadSeqNo;

		public TopicSlot() {
			topicSeqNo = 0;
			payloadSeqNo = 0;
		}

		public TopicSlot(int topicSeqNo, int payloadSeqNo) {
			this.topicSeqNo = topicSeqNo;
			this.payloadSeqNo = payloadSeqNo;
		}

		public int getTopicSeqNo() {
			return topicSeqNo;
		}

		public int getPayloadSeqNo() {
			return payloadSeqNo;
		}
	}

	public static class TopicEntry {
		TopicEntry(long topicId, int topicSeqNo) {
			this.topicId = topicId;
			this.topicSeqNo = topicSeqNo;
		}
		private long topicId;

		public long getTopicId() {
			return topicId;
		}

		public void setTopicId(long topicId) {
			this.topicId = topicId;
		}

		public int getTopicSeqNo() {
			return topicSeqNo;
		}

		public void setTopicSeqNo(int topicSeqNo) {
			this.topicSeqNo = topicSeqNo;
		}

		private int topicSeqNo;
	}

	/**
	 * A reusable list of TopicEntry objects: entries are preallocated and overwritten by add, and
	 * reset only rewinds count. getList can therefore hold stale entries past getCount, and
	 * readers must stop at getCount.
	 */
	public static class TopicEntryBuffer {
		private ArrayList<TopicEntry> entries;
		private int count;

		public TopicEntryBuffer() {
			entries = new ArrayList<TopicEntry>(16);
			count = 0;
			// The ArrayList starts with capacity 16 but size 0; grow fills it with 16 blank
			// entries so add can overwrite them.
			grow(16);
		}

		public void add(long topicId, int topicSeqNo) {
			// The list doubles when full: the 17th add finds count 16 equal to size 16 and grows
			// to 32.
			if (count == entries.size()) {
				grow(entries.size() * 2);
			}
			TopicEntry e = entries.get(count++);
			e.setTopicId(topicId);
			e.setTopicSeqNo(topicSeqNo);
		}

		public void reset() {
			count = 0;
		}

		public List<TopicEntry> getList() {
			return this.entries;
		}

		public int getCount() {
			return this.count;
		}

		private void grow(int newSize) {
			entries.ensureCapacity(newSize);
			for (int i = entries.size(); i < newSize; i++) {
				entries.add(new TopicEntry(0, 0));
			}
		}
	}

	public static class Payload {
		private int payloadSeqNo;

		public int getPayloadSeqNo() {
			return payloadSeqNo;
		}

		public void setPayloadSeqNo(int payloadSeqNo) {
			this.payloadSeqNo = payloadSeqNo;
		}

		/**
		 * add chains each payload to the one before it through next, in arrival order.
		 */
		private Payload next;
		private int firstSeqNo;
		private int size;
		private ByteBuffer[] buffers;

		public void setNext(Payload payload) {
			this.next = payload;
		}

		public int getSize() {
			return this.size;
		}

		public Payload(int firstSeqNo, int size, ByteBuffer[] buffers) {
			this.firstSeqNo = firstSeqNo;
			this.size = size;
			this.buffers = buffers;
			this.next = null;
			this.payloadSeqNo = 0;
		}
	};

	/**
	 * Sum of the sizes of payloads held in payloadBuffer; add raises it and the remove listener
	 * lowers it when payloadBuffer drops an entry.
	 */
	private int totalPayloadSize = 0;

	public interface PayloadVisitor {
		boolean visit(int payloadSeqNo, int payloadSize,
				ByteBuffer[] payloadData);
	}

	public TickBufferCache(int bufferSize, int maxPayloadSize, Clock clock,
			int id) {
		this.maxPayloadSize = maxPayloadSize;
		this.bufferSize = bufferSize;
		this.defaultCapacity = 128;

		init(clock, id);
	}

	private void init(Clock clock, int id) {
		initLocked(id);

		if (null == clock) {
			this.clock = new Clock() {
				public long currentTimeMillis() {
					return System.currentTimeMillis();
				}
			};
		} else {
			this.clock = clock;
		}
	}

	private void initLocked(int id) {
		this.id = id;
		this.logger = LogConfig.getLogger("blpapi.TickBufferCache." + id);
		// The listener looks up the removed sequence number and subtracts that payload's size only
		// if it is still found.
		payloadBuffer = new SequencedBuffer<Payload>(bufferSize,
				new SequencedBuffer.RemoveListener() {
					public void onRemove(int sequenceNumber) {
						Payload e = payloadBuffer.get(sequenceNumber);
						if (null != e) {
							totalPayloadSize -= e.getSize();
						}
					}
				}, defaultCapacity, "PL", id);
	}

	private int id;
	private Logger logger;
	private SequencedBuffer<Payload> payloadBuffer;
	private Map<Long, SequencedBuffer<TopicSlot>> topicBuffers = new HashMap<Long, SequencedBuffer<TopicSlot>>();
	private int payloadSeqNo = 0;
	private Clock clock;

	public void add(TopicEntryBuffer topicListBuffer, int firstSeqNo, int size,
			ByteBuffer[] buffers) {
		assert (Thread.holdsLock(this));
		Payload e = new Payload(firstSeqNo, size, buffers);
		Payload last = payloadBuffer.get(payloadBuffer.lastSeqNo());
		// The payload number advances only when there is a last payload to chain onto, so the
		// first payload gets 0.
		if (null != last) {
			assert (payloadSeqNo == last.getPayloadSeqNo());
			last.setNext(e);
			payloadSeqNo++;
		}
		e.setPayloadSeqNo(payloadSeqNo);
		long timestamp = clock.currentTimeMillis();

		// compact becomes false once the new total would reach maxPayloadSize, and its negation
		// goes to payloadBuffer.add. With 900 held, a 200-byte payload and a 1000 limit, 1100 <
		// 1000 fails and true is passed.
		boolean compact = (totalPayloadSize + size) < maxPayloadSize;

		totalPayloadSize += size;
		payloadBuffer.add(payloadSeqNo, e, timestamp, !compact);

		// Shouldn't go below zero
		assert (totalPayloadSize >= 0);

		if (logger.isLoggable(Level.FINE)) {
			logger.log(
					Level.FINE,
					"Add new payload with payloadSeqNo=%1$d, timestamp=%2$tT.%2$tL, new payload buffer size %3$d, totalPayloadSize=%4$d",
					new Object[] { payloadSeqNo, timestamp, payloadBuffer.size(),
					totalPayloadSize });
		}

		for (int i = 0; i < topicListBuffer.getCount(); i++) {
			TopicEntry topic = topicListBuffer.getList().get(i);
			long topicId = topic.getTopicId();
			SequencedBuffer<TopicSlot> topicBuffer = topicBuffers.get(topicId);
			// Topic buffers are created on first use, have no remove listener, and are never
			// removed from topicBuffers here.
			if (null == topicBuffer) {
				topicBuffer = new SequencedBuffer<TopicSlot>(bufferSize,
						null, defaultCapacity, "T" + topicId, id);
				topicBuffers.put(topicId, topicBuffer);
			}
			// The slot records both the topic number and the payload number so lookups can confirm
			// each stored number matches the one asked for.
			topicBuffer.add(topic.getTopicSeqNo(), new TopicSlot(
					topic.getTopicSeqNo(), e.getPayloadSeqNo()), timestamp,false);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(
						Level.FINE,
						"add topic=%1$d, topicSeqNo=%2$d, payloadSeqNo=%3$d, timestamp=%4$tT.%4$tL, new topic buffer size %5$d",
						new Object[] { topicId, topic.getTopicSeqNo(), e.getPayloadSeqNo(),
						timestamp, topicBuffer.size() });

			}

		}
	}
	
	public class FindResult{
		private Payload payload;
		private Integer seqNo;
		FindResult(Payload payload, Integer seqNo){
			this.payload=payload;
			this.seqNo=seqNo;
		}
		public Payload getPayload() {
			return payload;
		}
		public Integer getSeqNo() {
			return seqNo;
		}
	}
	
	/**
	 * Returns the earlier of hint and the payload found for the topic. It tries the exact slot,
	 * then falls back to the topic's first slot. An unknown topic returns hint unchanged with a
	 * null sequence number.
	 */
	public FindResult find2(long topicId, int topicSeqNo, Payload hint) {		
		assert (Thread.holdsLock(this));
		Integer actualTopicSeqNo = null;
		Payload result = null;
		SequencedBuffer<TopicSlot> topicBuffer = topicBuffers.get(topicId);
		if(null==topicBuffer){
			logger.log(Level.FINER,
					"find (topic= %1$d, seqNo= %2$d, hint= %3$s) : unknown topic",
					new Object[] { topicId, topicSeqNo, hint });
			return new FindResult(hint,actualTopicSeqNo);
		}
		TopicSlot slot = topicBuffer.get(topicSeqNo);
		// The stored number must equal the requested one; a slot holding a different number counts
		// as a miss.
		if (slot != null && slot.getTopicSeqNo() == topicSeqNo) {
			Payload payload = this.payloadBuffer.get(slot.getPayloadSeqNo());
			if (payload != null
					&& payload.getPayloadSeqNo() == slot.getPayloadSeqNo()) {
				result=payload;
				actualTopicSeqNo = slot.getTopicSeqNo();
			}
		}

		// On a miss, the topic buffer's first slot is used, so the result is the earliest payload
		// that buffer still points to, if that payload is still cached.
		if (result == null) {
			slot = topicBuffer.get(topicBuffer.firstSeqNo());
			if (slot != null) {
				Payload payload = this.payloadBuffer.get(slot
						.getPayloadSeqNo());
				if (payload != null
						&& payload.getPayloadSeqNo() == slot
								.getPayloadSeqNo()) {
					result = payload;
					actualTopicSeqNo = slot.getTopicSeqNo();
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			if (result != null) {
				logger.log(
						Level.FINE,
						"find(topic=%1$d, seqNo=%2$d, hint=%3$s): found the matching payload with payloadSeqNo=%4$d",
						new Object[] { topicId, topicSeqNo, hint, result.getPayloadSeqNo() });
			} else {
				logger.log(
						Level.FINE,
						"find(topic=%1$d, seqNo=%2$d, hint=%3$s): failed to find the matching payload",
						new Object[] { topicId, topicSeqNo, hint });
			}
		}

		// The hint is replaced only when it is null or not earlier: with hint 7, a found payload 5
		// is returned, while a found 9 leaves 7. The sequence number still describes the found
		// slot even when the hint is kept.
		if (result != null
				&& (hint == null || hint.getPayloadSeqNo() >= result
						.getPayloadSeqNo())) {
			hint = result;
		}
		return new FindResult(hint,actualTopicSeqNo);
	
	}

	

	/**
	 * Feeds the visitor each cached payload of the topic from topicSeqNo, or the buffer's first
	 * number if that is later, through its last number. It stops after the first visit that
	 * returns false and returns how many payloads were visited. With numbers 10 to 14 held and
	 * topicSeqNo 12, at most 3 are visited; an unknown topic gives 0.
	 */
	public int iterate(long topicId, int topicSeqNo, PayloadVisitor visitor) {
		assert (Thread.holdsLock(this));

		int result = 0;
		boolean continueVisit = true;

		SequencedBuffer<TopicSlot> topicBuffer = ((SequencedBuffer<TopicSlot>) this.topicBuffers
				.get(Long.valueOf(topicId)));
		if (null == topicBuffer) {
			logger.log(Level.FINER,
					"iterateLocked (topic= %1$d, seqNo= %2$d) : unknown topic",
					new Object[] { topicId, topicSeqNo });
			return 0;
		}

		int startsFrom = topicBuffer.firstSeqNo() > topicSeqNo ? topicBuffer.firstSeqNo()
				: topicSeqNo;
		int last = topicBuffer.lastSeqNo();
		int startTopicSeqNo = 0;
		for (int i = startsFrom; i <= last && continueVisit; i++) {
			TopicSlot slot = (TopicSlot) topicBuffer.get(i);
			// Slots that are missing, carry a smaller number, or point to a payload no longer in
			// payloadBuffer are skipped without counting.
			if (slot != null && slot.getTopicSeqNo() >= i) {
				Payload payload = this.payloadBuffer.get(slot
						.getPayloadSeqNo());
				if (payload != null
						&& payload.getPayloadSeqNo() == slot
								.getPayloadSeqNo()) {
					if (result == 0) {
						startTopicSeqNo = slot.getTopicSeqNo();
					}
					continueVisit = visitor.visit(payload.firstSeqNo,
							payload.size, payload.buffers);

					result++;
				}
			}
		}
		if (logger.isLoggable(Level.FINEST)) {
			if (result > 0) {
				logger.log(
						Level.FINEST,
						"find(topic=%1$sm, topicSeqNo=%2$s): found %3$s matchingpaylods starting topic Sequence number %4$s",
						new Object[] { topicId, topicSeqNo, result, startTopicSeqNo });
			} else {
				logger.log(
						Level.FINEST,
						"find(topic=%1$sm, topicSeqNo=%2$s): found %3$s matching paylods",
						new Object[] { topicId, topicSeqNo, result });
			}
		}
		return result;
	}
}
