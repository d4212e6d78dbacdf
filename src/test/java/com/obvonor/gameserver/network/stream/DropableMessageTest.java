/*
 * Tests the stream that tolerates lost packets. DropableMessage cuts data into numbered segments
 * and joins them back, the segment encoder and decoder round-trip one segment, and
 * DropableMessageReceiver hands whole messages on in timeSeq order, dropping stale and late ones.
 * Password-checked UDP groups, one Netty and one plain, take a client only with the right
 * password. Sender and receiver, and DropableUdpServer and DropableUdpClient, deliver messages
 * over loopback. The helpers build patterned data and hand-made segments, and poll until a
 * condition holds.
 */
package com.obvonor.gameserver.network.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DropableMessageTest {

	/**
	 * Each byte depends on its position, so a segment put at the wrong offset fails the array
	 * comparison.
	 */
	static byte[] pattern(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 7);
		return data;
	}

	/**
	 * A hand-made segment whose single data byte is its index, for feeding the receiver and a
	 * message directly.
	 */
	static DropableMessageSegment segment(long timeSeq, int index, int total) {
		DropableMessageSegment segment = new DropableMessageSegment();
		segment.timeSeq = timeSeq;
		segment.segment = index;
		segment.segmentTotal = total;
		segment.data = new byte[] { (byte) index };
		return segment;
	}

	/** A receiver without sockets of its own, whose finished messages go to the queue. */
	static DropableMessageReceiver receiver(BlockingQueue<DropableMessage> queue) throws Exception {
		DropableMessageReceiver receiver = new DropableMessageReceiver(0, 0, "127.0.0.1", 0);
		receiver.setListener(queue::add);
		return receiver;
	}

	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up after 100 polls of 50 ms, 5 s, without failing; the assertion that follows
		// catches a condition that never came true.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	void senderMessagesReachTheReceiverInOrder() throws Exception {
		DropableMessageSender sender = new DropableMessageSender(16109, 1);
		DropableMessageReceiver receiver = new DropableMessageReceiver(16210, 1, "127.0.0.1", 16109);
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		receiver.setListener(message -> received.add(message.getData()));
		sender.setPassword(42);
		// Both sides use the same password; the group test below shows that a group takes a client
		// only when it matches.
		receiver.setPassword(42);
		try {
			receiver.connectToServer();
			// Waits until the sender's group has taken the receiver in its first client slot,
			// since sending before that would reach nobody.
			await(() -> sender.udpGroup.clients[0] != null);
			byte[] small = pattern(500);
			byte[] large = pattern(5000);
			sender.send(small);
			Thread.sleep(5);
			sender.send(large);
			// Both messages, the 5000-byte one cut into several segments, arrive whole and in the
			// order they were sent.
			assertArrayEquals(small, received.poll(5, TimeUnit.SECONDS));
			assertArrayEquals(large, received.poll(5, TimeUnit.SECONDS));
		} finally {
			receiver.close();
			sender.close();
		}
	}

	/** From one socket: a connect message with the given password, then one byte of data. */
	static void connectWithPasswordThenSend(DatagramSocket socket, int port, long password) throws Exception {
		InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
		// The connect message is 8 bytes, the password as a big-endian long, which is ByteBuffer's
		// default order; the one-byte datagram after it is the data.
		socket.send(new java.net.DatagramPacket(ByteBuffer.allocate(8).putLong(password).array(), 8, server));
		socket.send(new java.net.DatagramPacket(new byte[1], 1, server));
	}

	@Test
	void aGroupTakesItsClientOnlyWithThePasswordAndAClientGroupSends() throws Exception {
		BlockingQueue<SocketAddress> senders = new LinkedBlockingQueue<>();
		NettyUdpGroup server = new NettyUdpGroup(16120, 1) {
			// Records who sent each datagram, so the test can see which ones reached the group.
			public byte[] messageReceived(DatagramPacket dpt) {
				senders.add(dpt.sender());
				return null;
			}
		};
		// A client-side group that connects to the server group on 16120 from 16220.
		NettyUdpGroup client = new NettyUdpGroup(16220, 1, "127.0.0.1", 16120) {
			public byte[] messageReceived(DatagramPacket dpt) {
				return null;
			}
		};
		// The same password check on a group built on java.net sockets instead of Netty.
		UdpGroup plain = new UdpGroup(16130, 1) {
			public byte[] messageReceived(java.net.DatagramPacket dpt) {
				senders.add(dpt.getSocketAddress());
				return null;
			}
		};
		server.setPassword(42);
		client.setPassword(42);
		plain.setPassword(42);
		InetSocketAddress strangerAddress = new InetSocketAddress("127.0.0.1", 16320);
		try (DatagramSocket stranger = new DatagramSocket(strangerAddress)) {
			client.connectToServer();
			// The server group has taken the client only once its first slot holds an address.
			await(() -> server.clients[0] != null);
			client.send(new byte[3]);
			// Data from the taken client arrives with the client's own address, port 16220.
			assertEquals(new InetSocketAddress("127.0.0.1", 16220), senders.poll(5, TimeUnit.SECONDS));

			// A wrong password is ignored by both kinds of group; the right one is taken.
			connectWithPasswordThenSend(stranger, 16120, 7);
			connectWithPasswordThenSend(stranger, 16130, 7);
			// With the wrong password the stranger's datagram still reaches both groups'
			// messageReceived, recorded twice.
			assertEquals(strangerAddress, senders.poll(5, TimeUnit.SECONDS));
			assertEquals(strangerAddress, senders.poll(5, TimeUnit.SECONDS));
			// Neither group took the stranger: the Netty group still holds the first client, and
			// the plain group's slot stays empty.
			assertEquals(new InetSocketAddress("127.0.0.1", 16220), server.clients[0]);
			assertEquals(null, plain.clients[0]);
			// With the right password the plain group takes the stranger into its first slot.
			connectWithPasswordThenSend(stranger, 16130, 42);
			assertEquals(strangerAddress, senders.poll(5, TimeUnit.SECONDS));
			assertEquals(strangerAddress, plain.clients[0]);
		} finally {
			client.close();
			server.close();
			plain.close();
		}
	}

	@Test
	void dropableUdpServerPushesAWholeMessageToTheClient() throws Exception {
		DropableUdpServer server = new DropableUdpServer(16311);
		server.start();
		BlockingQueue<DropableMessage> received = new LinkedBlockingQueue<>();
		DropableUdpClient client = new DropableUdpClient(16312, "127.0.0.1", 16311, receiver(received));
		client.start();
		try {
			// The one byte tells the server the client's address; the server can send only once
			// server.client is set.
			client.sendMessage(new byte[1]);
			await(() -> server.client != null);
			byte[] data = pattern(4000);
			server.sendMessage(data);
			assertArrayEquals(data, received.poll(5, TimeUnit.SECONDS).getData());
		} finally {
			client.close();
			server.stop();
		}
	}

	@Test
	void receiverWaitsForOlderMessagesDropsStaleOnesAndLateSegments() throws Exception {
		BlockingQueue<DropableMessage> queue = new LinkedBlockingQueue<>();
		DropableMessageReceiver receiver = receiver(queue);
		List<Long> handedOn = new ArrayList<>();

		// 1000 arrives with one of its two segments and stays unfinished, while 2000 and 2400 are
		// whole at once.
		receiver.updateSegment(segment(1000, 0, 2));
		receiver.updateSegment(segment(2000, 0, 1));
		// 2400 is 1400 after the unfinished 1000 and still does not end the wait, as the empty
		// queue shows.
		receiver.updateSegment(segment(2400, 0, 1));
		// 2000 and 2400 are whole but wait for the older 1000.
		assertEquals(0, queue.size());
		receiver.updateSegment(segment(2600, 0, 1));
		// 1000 is more than DROP_TIME older than 2600: it is dropped and the rest go on in order.
		queue.forEach(m -> handedOn.add(m.getTimeSeq()));
		assertEquals(List.of(2000L, 2400L, 2600L), handedOn);

		queue.clear();
		// The missing segment of the dropped 1000 comes too late and makes no message.
		receiver.updateSegment(segment(1000, 1, 2));
		// 2400 was already handed on, so it is not handed on again; only the new 2700 comes out.
		receiver.updateSegment(segment(2400, 0, 1));
		receiver.updateSegment(segment(2700, 0, 1));
		assertEquals(1, queue.size());
		assertEquals(2700, queue.poll().getTimeSeq());
	}

	@Test
	void messageIsCutIntoSegmentsAndJoinedBack() {
		// Two full segments and one more byte give 3 segments, the last holding 1 byte.
		byte[] data = pattern(DropableMessage.SEGMENT_SIZE * 2 + 1);
		DropableMessageSegment[] segments = new DropableMessage(data).getSegments();
		assertEquals(3, segments.length);
		assertEquals(1, segments[2].data.length);

		// A message can be started from any of its segments, here the last.
		DropableMessage joined = new DropableMessage(segments[2]);
		joined.updateSegment(segments[0]);
		// Index 3 lies outside 0 to 2 for a total of 3; it neither throws nor counts toward
		// completion, so the message stays unfinished until segment 1 arrives.
		joined.updateSegment(segment(segments[0].timeSeq, 3, 3));
		assertFalse(joined.isAllSegmentFinished());
		joined.updateSegment(segments[1]);
		assertTrue(joined.isAllSegmentFinished());
		assertArrayEquals(data, joined.getData());
		// A total of 0 segments is rejected.
		assertThrows(IllegalArgumentException.class, () -> new DropableMessage(segment(1, 0, 0)));
	}

	@Test
	void segmentWrittenByTheEncoderComesBackWholeFromTheDecoder() {
		DropableMessageSegment sent = new DropableMessage(pattern(100)).getSegments()[0];
		EmbeddedChannel encoder = new EmbeddedChannel(new DropableMessageSegmentEncoder());
		encoder.writeOutbound(sent);
		ByteBuf encoded = encoder.readOutbound();
		// Copied before writeInbound, since the decoder channel takes the original; the copy lacks
		// the last byte.
		ByteBuf truncated = encoded.copy(0, encoded.readableBytes() - 1);
		EmbeddedChannel decoder = new EmbeddedChannel(new DropableMessageSegmentDecoder());
		decoder.writeInbound(encoded);
		DropableMessageSegment back = decoder.readInbound();

		assertEquals(sent.timeSeq, back.timeSeq);
		assertEquals(sent.segmentTotal, back.segmentTotal);
		assertEquals(sent.segment, back.segment);
		assertArrayEquals(sent.data, back.data);
		// Decoding a segment one byte short throws IndexOutOfBoundsException rather than returning
		// a partial segment.
		assertThrows(IndexOutOfBoundsException.class, () -> new DropableMessageSegment().decode(truncated));
		// Two bytes are not a whole segment, and the decoder's failure reaches the caller of
		// writeInbound.
		assertThrows(Exception.class, () -> decoder.writeInbound(Unpooled.wrappedBuffer(new byte[] { 1, 2 })));
	}
}
