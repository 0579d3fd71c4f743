/*
 * Delivers committed object clones to their table's listeners on a background task. enqueue adds
 * each object to a queue and starts a drain task through ElvavoServiceExecutor when none is
 * running. The task dispatches objects in queue order through their table's add, and ends after
 * ten idle minutes. Locking on the broadcaster keeps the task's stop check and enqueue's start
 * check consistent.
 */
package com.elvavo.database;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class ManagedObjectBroadcaster {

	private static volatile ManagedObjectBroadcaster instance = null;

	private final LinkedBlockingQueue<ManagedObject> queue = new LinkedBlockingQueue<ManagedObject>();
	/**
	 * The running drain task, or null once it has stopped; read and written under this object's
	 * lock.
	 */
	private Future<?> task = null;

	private final Runnable drainTask = new Runnable() {
		@Override
		public void run() {
			ManagedObject object;
			while (true) {
				// Waits up to ten minutes for the next object
				try {
					object = queue.poll(10, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					Log.error("ManagedObjectBroadcaster", e);
					// An interrupt is treated as an empty poll, so the task stops if nothing is
					// queued.
					object = null;
				}

				if (object == null) {
					// enqueue adds and checks task under the same lock. Any object queued before
					// this check is seen here, and any queued after it finds task null and starts
					// a new task.
					synchronized (ManagedObjectBroadcaster.this) {
						if (!queue.isEmpty()) {
							continue;
						}
						Log.debug("processIncomingMessageTask stopped");
						task = null;
					}
					break;
				}

				dispatch(object);
			}
		}
	};

	private ManagedObjectBroadcaster() {
	}

	public static ManagedObjectBroadcaster getInstance() {
		// Double-checked locking; the volatile field makes the fully built instance visible to
		// other threads.
		if (instance == null) {
			synchronized (ManagedObjectBroadcaster.class) {
				if (instance == null) {
					instance = new ManagedObjectBroadcaster();
				}
			}
		}
		return instance;
	}

	private static void dispatch(final ManagedObject object) {
		object.getTable().add(object);
	}

	public synchronized void enqueue(final ManagedObject object) {
		queue.add(object);
		// isDone also catches a task that ended without clearing task, such as when dispatch
		// threw.
		if (task == null || task.isDone()) {
			task = ElvavoServiceExecutor.submit(drainTask);
		}
	}
}
