/*
 * Starts a NettyUdpServer on port 6008 and prints any exception from creating or starting it.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.netty.NettyUdpServer;

public class TestUdpServer {
	public static void main(String[] args)
	{
		try
		{
			NettyUdpServer s = new NettyUdpServer(6008);
			s.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
