/*
 * Receives raw UDP segments on its own socket and passes them to a DropableMessageReceiver for
 * reassembly; it can also send raw bytes to a fixed server address. start launches eight threads
 * that all block on the same socket. Each thread decodes every datagram into a segment and calls
 * updateSegment, so that method is entered concurrently. close ends the threads by closing the
 * socket.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class DropableUdpClient {
	
	int receiveThreadCount = 8;
	int port;
	String serverHost;
	int serverPort;
	DatagramSocket socket;
	
	DropableMessageReceiver manager;

	public DropableUdpClient(int port, String serverHost, int serverPort, DropableMessageReceiver manager) throws SocketException {
		super();
		this.port = port;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.manager = manager;
		socket = new DatagramSocket(port);
	}
	
	public void sendMessage(byte[] bytes) throws IOException {
		socket.send(new DatagramPacket(bytes, 0, bytes.length, 
				new InetSocketAddress(serverHost, serverPort)));
	}
	
	public void start() {
		for(int i=0;i<receiveThreadCount;i++) {
			new Thread(new Receiver(socket, manager)).start();
		}
	}
	
	public void close() {
		socket.close();
	}
	
	/**
	 * 接收数据的线程，收到的片段交给管理器处理。
	 *
	 */
	static class Receiver implements Runnable {
		DatagramSocket socket;
		DropableMessageReceiver manager;
		
		public Receiver(DatagramSocket socket, DropableMessageReceiver manager) {
			this.socket = socket;
			this.manager = manager;
		}

		@Override
		public void run() {
			// Room for a full segment plus header; receive truncates any longer datagram to this
			// size.
			byte[] bytes = new byte[DropableMessage.SEGMENT_SIZE+32];
			DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length);
			while(true) {
				try {
					socket.receive(dpt);
					DropableMessageSegment segment = new DropableMessageSegment();
					// Wraps the whole buffer; decode reads only as far as the length field says.
					ByteBuf buf = Unpooled.wrappedBuffer(dpt.getData());
					segment.decode(buf);
					manager.updateSegment(segment);
				} catch(Exception e) {
					e.printStackTrace();
				}
				// receive shrinks the packet length to the last datagram's size, so it is reset to
				// the full buffer before the next call.
				dpt.setData(bytes, 0, bytes.length);
				if(socket.isClosed())
					break;
			}
						
		}
		
	}
}
