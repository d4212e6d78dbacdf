/*
 * Starts a NettyProxyServer on port 7000 and prints any exception from creating or starting it.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.netty.NettyProxyServer;

public class TestNettyProxy {
	public static void main(String[] args)
	{
		try
		{
			NettyProxyServer proxyServer = new NettyProxyServer(7000);
			proxyServer.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
