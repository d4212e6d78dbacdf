/*
 * The first filter whose accept matches a handler's filters string decides; a false result from
 * filter skips that handler.
 */
package com.obvonor.gameserver.network.handler;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Session;

public interface Filter {

	public boolean filter(Message message, Session ss);

	public boolean accept(String filterName);
}
