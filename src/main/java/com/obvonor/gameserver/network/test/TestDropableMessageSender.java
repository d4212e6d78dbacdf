/*
 * Feeds a DropableMessageSender random-length byte arrays about every 30 ms until an exception
 * ends the loop.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.stream.DropableMessageSender;

import java.util.Random;

public class TestDropableMessageSender {
	public static void main(String[] args)
	{
		try
		{
			DropableMessageSender sender = new DropableMessageSender(6009, 1);
			
			Random r = new Random();
			int i = 0;
			while(true)
			{
				// Lengths run from 0 to 1023, and every byte stays zero.
				byte[] bytes = new byte[Math.abs(r.nextInt(1024))];
				sender.send(bytes);
				Thread.sleep(30);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
