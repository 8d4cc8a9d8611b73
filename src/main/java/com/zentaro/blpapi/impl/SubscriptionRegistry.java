/*
 * Keeps a two-way index between subscription entries and their topic keys: one map lists each
 * subscriber's topics and the other lists each topic's subscribers. Every change to either map
 * happens under the write lock, through register, replace, unregister or takeSubscribers, so the
 * two are updated together. snapshotTopics reads the topic map through its snapshot without the
 * lock and wraps it in a TickIndex. activeCount counts registered subscribers whose service has an
 * entitlement checker.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.SnapshotMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SubscriptionRegistry {

	private HashMap<SubscriptionEntry, List<TickIndex.Key>> topicsBySubscriber = new HashMap<SubscriptionEntry, List<TickIndex.Key>>();
	/**
	 * The transform hands SnapshotMap a new ArrayList copy of a subscriber list, so a copied value
	 * does not share its list with the live map.
	 */
	private SnapshotMap<TickIndex.Key, List<SubscriptionEntry>> subscribersByTopic = new SnapshotMap<TickIndex.Key, List<SubscriptionEntry>>(
			new SnapshotMap.ValueTransform() {

				public List<SubscriptionEntry> copy(
						List<SubscriptionEntry> src) {
					return new ArrayList<SubscriptionEntry>(src);
				}

				public Object transform(Object value) {
					return copy((List<SubscriptionEntry>)value);
				}
			});
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
	private ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
	private AtomicInteger activeCount = new AtomicInteger(0);

	public SubscriptionRegistry() {
	}

	/**
	 * Returns -2 when the subscriber already has a non-empty topic list, otherwise 0. For a new
	 * subscriber, the passed list itself becomes the stored value, and later topic removals edit
	 * it in place. A subscriber present with an empty list gets the topics appended and is not
	 * counted as active again.
	 */
	public int register(SubscriptionEntry subscriber,
			ArrayList<TickIndex.Key> topics) {
		
		writeLock.lock();
		try
		{
			List<TickIndex.Key> curTopics = topicsBySubscriber
					.get(subscriber);
			if (curTopics == null) {
				topicsBySubscriber.put(subscriber, topics);
			} else {
				if (curTopics.size() > 0) {
					return -2;
				}
				curTopics.addAll(topics);
			}

			for (TickIndex.Key topic : topics) {
				indexSubscriber(topic, subscriber);
			}
			if (curTopics == null) {
				incrementActive(subscriber);
			}
			return 0;
		}
		finally
		{
			writeLock.unlock();
		}

	}

	private void indexSubscriber(final TickIndex.Key topic,
			final SubscriptionEntry subscriber) {
		// A topic seen for the first time gets a fresh one-element list; otherwise the existing
		// list is edited through updateWith rather than fetched and mutated directly.
		if (!subscribersByTopic.containsKey(topic)) {
			List<SubscriptionEntry> subscribers = new ArrayList<SubscriptionEntry>();
			subscribers.add(subscriber);
			subscribersByTopic.put(topic, subscribers);
		} else {
			subscribersByTopic.updateWith(topic,
					new SnapshotMap.ValueCallback() {

						public void addSubscriber(
								List<SubscriptionEntry> subscribers) {
							assert subscribers != null;
							subscribers.add(subscriber);
						}

						public void update(Object existing) {
							addSubscriber((List<SubscriptionEntry>)existing);
						}
					});
		}

	}

	/**
	 * Drops every index entry of oldSubscriber, then registers newSubscriber with topics, and
	 * returns 0 in every case. The call is a no-op only when the same object is passed twice with
	 * an equal topic list, where List.equals makes order count.
	 */
	public int replace(SubscriptionEntry oldSubscriber,
			SubscriptionEntry newSubscriber, List<TickIndex.Key> topics) {
		writeLock.lock();
		try {
			// Check for a dup
			List<TickIndex.Key> oldTopics = topicsBySubscriber
					.get(oldSubscriber);
			if (oldTopics != null) {
				if (oldSubscriber == newSubscriber) {
					if (topics.equals(oldTopics)) {
						return 0;
					}
				}

				for (TickIndex.Key topicStr : oldTopics) {
					unindexSubscriber(topicStr, oldSubscriber);
				}

				topicsBySubscriber.remove(oldSubscriber);
				decrementActive(oldSubscriber);
			}

			topicsBySubscriber.put(newSubscriber, topics);
			incrementActive(newSubscriber);

			for (TickIndex.Key topic : topics) {
				indexSubscriber(topic, newSubscriber);
			}
			return 0;
		} finally {
			writeLock.unlock();
		}
	}

	private void unindexSubscriber(final TickIndex.Key topic,
			final SubscriptionEntry subscriber) {
		// The anonymous callback can only capture effectively final locals, so the emptiness flag
		// lives in an AtomicInteger and the mapping is removed after updateWith returns.
		final AtomicInteger removed = new AtomicInteger(0);
		subscribersByTopic.updateWith(topic,
				new SnapshotMap.ValueCallback() {
					public void removeSubscriber(
							List<SubscriptionEntry> subscribers) {
						if (subscribers == null) {
							return;
						}
						
						subscribers.remove(subscriber);
						if (subscribers.isEmpty()) {
							// Schedule removal of complete entry
							removed.set(1);
						}
					}

					public void update(Object value) {
						removeSubscriber((List<SubscriptionEntry>)value);
					}
				});

		// If the list is empty, we have to remove the mapping.
		if (removed.get() != 0) {
			subscribersByTopic.remove(topic);
		}
	}

	/**
	 * Must run under the write lock. Removes the topic and strips it from each subscriber's own
	 * topic list. A subscriber stays in the returned list only if it was unregistered or is left
	 * with no topics, in which case it is also dropped from the registry. For example, with A on
	 * [T] and B on [T, U], removing T returns [A] and leaves B registered on [U]. An unknown topic
	 * gives an immutable empty list.
	 */
	private List<SubscriptionEntry> removeTopic(TickIndex.Key topicToRemove) {
		assert (rwLock.isWriteLockedByCurrentThread());
		
		List<SubscriptionEntry> subscribers = subscribersByTopic.remove(topicToRemove);
		if (subscribers != null) {
			for (int i = 0; i < subscribers.size(); i++) {
				if(!unindexTopic(topicToRemove, subscribers.get(i))) {
					// The post-decrement re-examines index i, which now holds the next subscriber
					// after the removal shifts the list left.
					subscribers.remove(i--);
				}
			}
		}
		else {
			subscribers = Collections.emptyList();
		}
		return subscribers;
	}

	public List<SubscriptionEntry> takeSubscribers(TickIndex.Key topic) {
		writeLock.lock();
		try{
			return removeTopic(topic);
		}
		finally {
			writeLock.unlock();
		}
	}

	public boolean unregister(SubscriptionEntry subscriber) {
		writeLock.lock();
		try {
			List<TickIndex.Key> oldTopics = topicsBySubscriber.get(subscriber);
			if (oldTopics == null) {
				return false;
			}

			for (TickIndex.Key topic : oldTopics) {
				unindexSubscriber(topic, subscriber);
			}

			topicsBySubscriber.remove(subscriber);

			decrementActive(subscriber);

			return true;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns true when the subscriber is unknown or has just lost its last topic, in which case
	 * it is also unregistered and uncounted.
	 */
	private boolean unindexTopic(TickIndex.Key topic,
			SubscriptionEntry subscriber) {
		List<TickIndex.Key> topics = topicsBySubscriber.get(subscriber);
		if (topics == null)
			return true;
		topics.remove(topic);
		if (topics.isEmpty()) {
			topicsBySubscriber.remove(subscriber);
			decrementActive(subscriber);
			return true;
		}
		return false;
	}

	public int getActiveCount() {
		return activeCount.get();
	}

	/**
	 * Only a subscriber whose service exists and has an entitlement checker moves the counter.
	 * decrementActive applies the same test, so other subscribers never affect getActiveCount.
	 */
	private void incrementActive(SubscriptionEntry subscriber) {
		ServiceImpl service = subscriber.getService();
		if (service != null && service.hasEntitlementChecker()) {
			activeCount.incrementAndGet();
		}
	}

	private void decrementActive(SubscriptionEntry subscriber) {
		ServiceImpl service = subscriber.getService();
		if (service != null && service.hasEntitlementChecker()) {
			activeCount.decrementAndGet();
		}
	}

	public boolean hasSubscriber(SubscriptionEntry subscriber) {
		readLock.lock();
		try {
			return topicsBySubscriber.containsKey(subscriber);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Takes no lock; the TickIndex is built from whatever getSnapshot returns at this moment.
	 */
	public TickIndex snapshotTopics() {
		return new TickIndex(subscribersByTopic.getSnapshot());
	}
	
}
