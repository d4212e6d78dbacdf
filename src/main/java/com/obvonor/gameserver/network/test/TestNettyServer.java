/*
 * Starts a NettyServer on port 6003, the default port used by the client tests.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.netty.NettyServer;

public class TestNettyServer {
	public static void main(String[] args)
	{
		try
		{

			NettyServer ns = new NettyServer(6003);
			ns.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
