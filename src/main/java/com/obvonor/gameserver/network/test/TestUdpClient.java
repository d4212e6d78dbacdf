/*
 * Sends one empty datagram from local port 6007 to a host and port taken from system properties or
 * defaults, then returns.
 */
package com.obvonor.gameserver.network.test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class TestUdpClient {
	
	public static void main(String[] args)
	{
		try
		{
			DatagramSocket ds = new DatagramSocket(6007);
			DatagramPacket p = new DatagramPacket(new byte[0], 0, new InetSocketAddress(System.getProperty("host", "192.168.1.101"),Integer.getInteger("port", 6003)));
			ds.send(p);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
