/*
 * Unit of work that the connect worker queues and runs one at a time.
 */
package com.elvavo.connect.task;

public interface ElvavoChannelTask {
	public void run();
}
