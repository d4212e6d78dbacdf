/*
 * Checks NettyUdpServer and NettyUdpClient end to end on loopback: a one-byte message from the
 * client makes the server send back a whole message, which the client's DropableMessageReceiver
 * reassembles. The second test binds UdpServerInitializer on a datagram channel of its own and
 * decodes the server's first reply packet as a DropableMessageSegment.
 */
package com.obvonor.gameserver.network.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvonor.gameserver.network.stream.DropableMessageReceiver;
import com.obvonor.gameserver.network.stream.DropableMessageSegment;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NettyUdpTest {

	@Test
	void serverPushesAWholeMessageToTheClientsReceiver() throws Exception {
		NettyUdpServer server = new NettyUdpServer(16408);
		server.start();
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		// Ports of 0 give a receiver with no sockets of its own; the client feeds it, and its
		// listener gets only whole messages.
		DropableMessageReceiver receiver = new DropableMessageReceiver(0, 0, "127.0.0.1", 0);
		receiver.setListener(message -> received.add(message.getData()));
		NettyUdpClient client = new NettyUdpClient(16407, "127.0.0.1", 16408, receiver);
		client.start();
		try {
			// Polls up to 100 times at 50 ms, 5 s in all, until the server has a channel, so the
			// one-byte datagram is not sent too early.
			for (int i = 0; i < 100 && server.channel == null; i++)
				Thread.sleep(50);
			client.sendMessage(new byte[1]);
			byte[] data = received.poll(5, TimeUnit.SECONDS);
			// The server's answer must arrive whole: 65536 bytes, the last of them 1.
			assertEquals(65536, data.length);
			assertEquals(1, data[65535]);
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void initializerPutsTheServerIntoTheDatagramPipeline() throws Exception {
		EventLoopGroup group = new NioEventLoopGroup(1);
		NettyUdpServer server = new NettyUdpServer(0);
		try (DatagramSocket socket = new DatagramSocket()) {
			Channel channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
					.handler(new UdpServerInitializer(server)).bind(0).sync().channel();
			int port = ((InetSocketAddress) channel.localAddress()).getPort();
			socket.setSoTimeout(5000);
			// An empty datagram is enough to make the server answer.
			socket.send(new DatagramPacket(new byte[0], 0, new InetSocketAddress("127.0.0.1", port)));
			// One packet holds one segment; decoding uses only the answer's getLength() bytes of
			// the 2048-byte buffer.
			DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
			socket.receive(answer);
			DropableMessageSegment segment = new DropableMessageSegment();
			segment.decode(Unpooled.wrappedBuffer(answer.getData(), 0, answer.getLength()));
			assertEquals(0, segment.segment);
			assertEquals(45, segment.segmentTotal);
		} finally {
			group.shutdownGracefully();
		}
	}
}
