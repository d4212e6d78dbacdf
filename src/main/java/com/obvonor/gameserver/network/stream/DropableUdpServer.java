/*
 * Sends data as unacknowledged segments to whichever address last sent this server a datagram. A
 * background thread started by start records the source address of each incoming datagram as the
 * client. sendMessage splits data with DropableMessage and sends each segment once, with no
 * resends. stop closes the socket, which ends that thread through the receive exception.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

public class DropableUdpServer implements Runnable {
	
	int port;
	DatagramSocket socket;
	SocketAddress client;

	public DropableUdpServer(int port) throws SocketException {
		super();
		this.port = port;
		this.socket = new DatagramSocket(port);
	}
	
	public void sendMessage(byte[] data) throws IOException {
		if(this.client==null) // 还没收到客户端的数据包
			return;
		DropableMessage message = new DropableMessage(data);
		for(DropableMessageSegment segment : message.getSegments()) {
			// Room for the 20-byte header and the data. The packet is sent at full array length,
			// so the trailing bytes stay zero.
			byte[] bytes = new byte[segment.data.length+32];
			ByteBuf buf = Unpooled.wrappedBuffer(bytes);
			// wrappedBuffer starts with the writer index at the end of the array; resetting it
			// lets encode write from the start.
			buf.writerIndex(0);
			segment.encode(buf);
			DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length, client);
			socket.send(dpt);
			System.out.println("\u53d1\u9001\u7247\u6bb5\uff1a"+segment.segment);
		}
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	public void stop() {
		socket.close();
	}

	@Override
	public void run() {
		try {
			byte[] bytes = new byte[DropableMessage.SEGMENT_SIZE+32];
			DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length);
			while(true) {
				socket.receive(dpt);
				client = dpt.getSocketAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
