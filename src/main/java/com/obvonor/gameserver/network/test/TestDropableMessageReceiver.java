/*
 * Builds a DropableMessageReceiver with fixed constructor values and connects it to a server whose
 * host and port come from system properties or defaults.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.stream.DropableMessageReceiver;

public class TestDropableMessageReceiver {
	public static void main(String[] args)
	{
		try 
		{
			DropableMessageReceiver r = new DropableMessageReceiver(6200, 4, System.getProperty("host", "192.168.3.5"), Integer.getInteger("port", 7000));
			r.connectToServer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
