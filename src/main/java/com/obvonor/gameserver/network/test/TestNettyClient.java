/*
 * Registers this class's static handler methods with HandlerManager, then starts a NettyClient
 * through a proxy and sends an empty list-games request every 10 ms. Each response is printed by
 * the handler, and registration happens before start so responses find it.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.network.netty.NettyClient;
import com.obvonor.gameserver.protocols.Messages;

public class TestNettyClient {
	@Handler(reqType = Messages.App_ListGamesResp.class)
	public static void handleApp_ListGamesResp(Messages.App_ListGamesResp resp)
	{
		System.out.println(resp);
	}
	
	public static void main(String[] args)
	{
		try
		{
			HandlerManager.regist(TestNettyClient.class);

			NettyClient c = new NettyClient("localhost",Integer.getInteger("port", 6003));
			
			String token = System.getProperty("token", "host=192.168.1.118");
			c.setUseProxy( true);
			// The port suffix is appended to the token whether or not -Dtoken is set.
			c.setToken(token + "&port=6003");
			c.start();
			
			while(true)
			{
				Messages.App_ListGamesReq.Builder builder = Messages.App_ListGamesReq.newBuilder();
				
				c.sendMessage(builder.build());
				Thread.sleep(10);
			}
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
