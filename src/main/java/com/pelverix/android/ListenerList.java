/*
 * Pairs a live ArrayList with a queue of deferred changes and a nesting counter. size() raises the
 * counter, add and remove check it to choose between applying and queueing, and
 * applyPendingChanges lowers it and replays the queue once it reaches zero. Every size() call must
 * be matched by exactly one applyPendingChanges(), or later changes stay queued.
 */
package com.pelverix.android;

import java.util.ArrayList;

/**
 * A list of listeners that may be changed by the listeners it is calling.<br>
 * A caller iterates it as <code>for (i = size(); i &gt; 0; i--) get(i - 1)...</code> and then calls
 * {@link #applyPendingChanges()}. From {@link #size()} until {@link #applyPendingChanges()} the
 * list is being iterated: adds and removes made then wait for {@link #applyPendingChanges()}, so
 * the indices of the loop stay valid. At any other time they apply at once. Iterations may nest
 * (a listener may start another notification on the same list): the changes wait for the
 * outermost one to end.
 *
 * @param <T> The listener type.
 */
final class ListenerList<T> {

	/** The listeners. */
	private final ArrayList<T> listeners = new ArrayList<T>();

	/** Adds and removes waiting for the end of the iteration, in the order they were made. */
	private final ArrayList<PendingChange<T>> pendingChanges = new ArrayList<PendingChange<T>>();

	/** The number of iterations in progress (size() calls not yet ended by applyPendingChanges). */
	private int iterations = 0;

	/** An add or a remove made during an iteration. */
	private static final class PendingChange<T> {
		final T listener;
		final boolean add;

		PendingChange(T listener, boolean add) {
			this.listener = listener;
			this.add = add;
		}
	}

	/**
	 * Adds a listener, or records the add when the list is being iterated.
	 * @param listener The listener to add.
	 */
	void add(T listener) {
		if (iterations > 0) {
			// The listener is not checked for duplicates, so adding it twice makes it appear
			// twice.
			pendingChanges.add(new PendingChange<T>(listener, true));
		} else {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener, or records the removal when the list is being iterated.
	 * @param listener The listener to remove.
	 */
	void remove(T listener) {
		if (iterations > 0) {
			pendingChanges.add(new PendingChange<T>(listener, false));
		} else {
			// ArrayList.remove(Object) removes only the first equal entry, so one remove undoes
			// one add.
			listeners.remove(listener);
		}
	}

	/**
	 * Starts an iteration, which {@link #applyPendingChanges()} ends.
	 * @return The number of listeners.
	 */
	int size() {
		// get(i) does not touch the counter; only size() starts an iteration.
		iterations++;
		return listeners.size();
	}

	/**
	 * @param i The index of the listener.
	 * @return The listener at the index.
	 */
	T get(int i) {
		return listeners.get(i);
	}

	/**
	 * Ends an iteration. When no other iteration is in progress, the adds and removes made
	 * meanwhile are applied in order.
	 */
	void applyPendingChanges() {
		// The guard keeps the counter from going negative when applyPendingChanges is called
		// without a matching size(). In a nested case, the outer size() sets it to 1 and a
		// listener's own notification raises it to 2. Its applyPendingChanges drops it back to 1
		// and replays nothing, and only the outer call reaches 0 and replays.
		if (iterations > 0) {
			iterations--;
		}

		if (iterations == 0) {
			// With listeners [A, B], suppose B removes A and adds C while it is being called. Both
			// changes are queued, so the loop still reaches A at index 0, and the replay then
			// yields [B, C].
			for (PendingChange<T> change : pendingChanges) {
				if (change.add) {
					listeners.add(change.listener);
				} else {
					listeners.remove(change.listener);
				}
			}
			pendingChanges.clear();
		}
	}
}
