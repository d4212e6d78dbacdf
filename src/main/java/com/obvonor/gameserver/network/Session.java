/*
 * Per-connection handle passed to filters and two-parameter handlers, used to send replies and
 * keep named attributes.
 */
package com.obvonor.gameserver.network;

import com.google.protobuf.Message;

import java.io.IOException;

public interface Session {

	public void sendMessage(Message message) throws IOException;

	public void setAttribute(String key, Object value);

	public Object getAttribute(String key);

	public boolean isClosed();

}
