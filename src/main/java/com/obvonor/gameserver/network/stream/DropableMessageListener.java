/*
 * Callback that receives each fully reassembled message, oldest first.
 */
package com.obvonor.gameserver.network.stream;

public interface DropableMessageListener {
	public void handleDropableMessage(DropableMessage message);
}
