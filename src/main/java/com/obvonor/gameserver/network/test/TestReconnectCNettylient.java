/*
 * Opens and closes a NettyClient about once a second and prints a line after each close; a failed
 * attempt is printed and retried at once without the sleep.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.netty.NettyClient;

public class TestReconnectCNettylient {
	public static void main(String[] args)
	{
		try
		{
			while(true)
			{
				try
				{
					NettyClient c = new NettyClient(System.getProperty("host", "203.0.113.10"),6003);
					c.start();
					c.close();
					System.out.println("连接正常");

					Thread.sleep(1 * 1000);
				}catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
