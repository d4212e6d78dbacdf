/*
 * NettyClient calls connected after each successful start, and closed when its channel closes.
 */
package com.obvonor.gameserver.network.netty;

public interface NettClientListener {
	public void connected(NettyClient client);

	public void closed(NettyClient client);
}
