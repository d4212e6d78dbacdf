/*
 * Tests the H264 TCP sender and receiver end to end over loopback ports. They also cover a proxy
 * path, a failed connect, release of control messages, and a session's skip and resend rules,
 * which are read back from a raw socket. Events implements both listener interfaces and turns each
 * callback into a string on a blocking queue, so a test asserts the order of events with a bounded
 * wait per step. startSender absorbs the connect and disconnect caused by its readiness probe, so
 * later events come only from the receiver under test. Each test closes the receiver before the
 * sender, and the proxy last.
 */
package com.obvonor.gameserver.network.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvonor.gameserver.network.netty.NettyProxyServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class H264TcpTest {

	/** Records what reaches a receiver's or a sender's listener. */
	static class Events implements H264TcpReceiverListener, H264TcpSenderListener {
		/**
		 * Listener callbacks arrive on network threads while the test thread polls, so the queue
		 * must be thread-safe.
		 */
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();

		public void h264PackageReceived(byte[] bytes, int offset, int length, long time) {
			// Only the slice from offset for length bytes is recorded, so the string matches
			// video(nal) built from the exact NAL array.
			queue.add("video " + Arrays.toString(Arrays.copyOfRange(bytes, offset, offset + length)));
		}

		public void audioPackageReceived(byte[] bytes, int offset, int length, long time) {
			queue.add("audio " + length);
		}

		public void config(int width, int height, int bitrate, byte orientation) {
			queue.add("config " + width + "x" + height + " " + bitrate + " " + orientation);
		}

		/**
		 * Records nothing, so skip notices cannot shift the event order the tests assert.
		 */
		public void onSkip(H264TcpSender sender, int skipRate) {
		}

		public void onConnected(H264TcpSender sender, H264TcpSession session) {
			queue.add("connected");
		}

		public void onPause(H264TcpSender sender, H264TcpSession session) {
			queue.add("pause");
		}

		public void onResume(H264TcpSender sender, H264TcpSession session) {
			queue.add("resume");
		}

		public void onDisconnected(H264TcpSender sender, H264TcpSession session) {
			queue.add("disconnected");
		}

		String next() throws InterruptedException {
			// Returns null after five seconds with nothing queued, so a missing event fails the
			// assertEquals instead of hanging the test.
			return queue.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Both arrays start with the 0,0,0,1 start code; header 0x67 gives NAL type 7 (0x67 & 0x1F)
	 * and 0x41 gives type 1.
	 */
	static final byte[] SPS = { 0, 0, 0, 1, 0x67, 9 };
	static final byte[] FRAME = { 0, 0, 0, 1, 0x41, 8, 7 };

	static String video(byte[] nal) {
		return "video " + Arrays.toString(nal);
	}

	/** Starts a sender and waits until it accepts; the probe's connect and disconnect are consumed. */
	static H264TcpSender startSender(int port, Events events) throws Exception {
		H264TcpSender sender = new H264TcpSender(port);
		sender.setLog(false);
		sender.setListener(events);
		sender.start();
		// Retries up to 102 times, 50 ms apart (about five seconds), and then rethrows the last
		// connect failure.
		for (int i = 0;; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
		// The probe socket shows up as one connect and one disconnect; consuming both keeps the
		// queue aligned for the caller.
		assertEquals("connected", events.next());
		assertEquals("disconnected", events.next());
		return sender;
	}

	@Test
	void streamReachesTheReceiverAndTheSenderSeesItComeAndGo() throws Exception {
		Events sent = new Events();
		H264TcpSender sender = startSender(17101, sent);
		// Config and SPS are sent before any receiver exists, yet the receiver gets them first on
		// connecting, so the sender keeps them for later connections.
		sender.config(1280, 720, 468000, (byte) 1);
		sender.sendH264Data(SPS, 0, SPS.length);
		Events received = new Events();
		H264TcpReceiver receiver = new H264TcpReceiver("127.0.0.1", 17101);
		receiver.setListener(received);
		try {
			receiver.start();
			assertEquals("connected", sent.next());
			assertEquals("config 1280x720 468000 1", received.next());
			assertEquals(video(SPS), received.next());
			sender.sendH264Data(FRAME, 0, FRAME.length);
			sender.sendAudioData(new byte[87], 0, 87);
			assertEquals(video(FRAME), received.next());
			assertEquals("audio 87", received.next());
			receiver.pause();
			assertEquals("pause", sent.next());
		} finally {
			receiver.close();
			// Asserted inside finally because closing the receiver is itself the event under test.
			assertEquals("disconnected", sent.next());
			sender.close();
		}
	}

	@Test
	void receiverSendsItsSkipConfigAndRestartsAfterItsConnectionEnds() throws Exception {
		Events sent = new Events();
		H264TcpSender sender = startSender(17102, sent);
		H264TcpReceiver receiver = new H264TcpReceiver("127.0.0.1", 17102);
		try {
			receiver.start();
			assertEquals("connected", sent.next());
			receiver.setSkipConfig(7, 2);
			// After the probe's disconnect, the only session left is this receiver's.
			H264TcpSession session = sender.sessions.values().iterator().next();
			// Polls for up to about five seconds, because the skip config reaches the session
			// asynchronously.
			for (int i = 0; i < 100 && session.maxBufferPackage != 7; i++)
				Thread.sleep(50);
			assertEquals(2, session.maxBufferPackageForResend);
			// Closes the sender's end; the receiver must reconnect on its own, which the second
			// "connected" shows.
			session.channel.close();
			assertEquals("disconnected", sent.next());
			assertEquals("connected", sent.next());
		} finally {
			receiver.close();
			sender.close();
		}
	}

	@Test
	void aFailedConnectFreesItsEventLoopAndIsTriedAgain() throws Exception {
		H264TcpReceiver receiver = new H264TcpReceiver("127.0.0.1", 17104);
		Events sent = new Events();
		H264TcpSender sender = new H264TcpSender(17104);
		sender.setLog(false);
		sender.setListener(sent);
		try {
			// Nothing listens on 17104 yet, so start fails and must already have begun shutting
			// down its worker group.
			assertThrows(Exception.class, receiver::start);
			assertTrue(receiver.workerGroup.isShuttingDown());
			sender.start();
			// The receiver connects without another start call, so a failed connect is retried on
			// its own.
			assertEquals("connected", sent.next());
		} finally {
			receiver.close();
			sender.close();
		}
	}

	@Test
	void senderReleasesEachControlMessage() {
		// Byte 9 is sent as a pause message; a reference count of 0 afterwards shows the handler
		// released the buffer.
		ByteBuf pause = Unpooled.buffer().writeByte(9);
		new EmbeddedChannel(new H264TcpSenderHandler(new H264TcpSender(0))).writeInbound(pause);
		assertEquals(0, pause.refCnt());
	}

	@Test
	void receiverInProxyModeGetsTheStreamThroughTheProxy() throws Exception {
		NettyProxyServer proxy = new NettyProxyServer(17200);
		proxy.start();
		Events sent = new Events();
		H264TcpSender sender = startSender(17103, sent);
		sender.config(640, 480, 1000, (byte) 0);
		sender.sendH264Data(SPS, 0, SPS.length);
		Events received = new Events();
		H264TcpReceiver receiver = new H264TcpReceiver("127.0.0.1", 17200);
		// The receiver dials the proxy on 17200, and the token names the sender's real host and
		// port.
		receiver.setUseProxy(true);
		receiver.setToken("host=127.0.0.1&port=17103");
		receiver.setListener(received);
		try {
			receiver.start();
			assertEquals("connected", sent.next());
			assertEquals("config 640x480 1000 0", received.next());
			assertEquals(video(SPS), received.next());
			sender.sendH264Data(FRAME, 0, FRAME.length);
			assertEquals(video(FRAME), received.next());
		} finally {
			receiver.close();
			assertEquals("disconnected", sent.next());
			sender.close();
			proxy.close();
		}
	}

	/** Reads what a session wrote, unframed: "reset", or the type and, for video, the NAL type. */
	static List<String> read(DataInputStream in, int count) throws IOException {
		// Each packet is a type byte; type 7 is a reset with no body. Other types carry an 8-byte
		// long, then 3 payload bytes for audio (type 4) or 6 for video, where byte 4 & 0x1F is the
		// NAL type.
		List<String> packets = new ArrayList<>();
		while (packets.size() < count) {
			byte type = in.readByte();
			if (type == 7) {
				packets.add("reset");
				continue;
			}
			in.readLong();
			byte[] data = new byte[type == 4 ? 3 : 6];
			in.readFully(data);
			packets.add(type == 4 ? "audio" : "video " + (data[4] & 0x1F));
		}
		return packets;
	}

	@Test
	void sessionSkipsPastItsLimitAndResumesOnAKeyFrame() throws Exception {
		EventLoopGroup group = new NioEventLoopGroup(1);
		// A plain ServerSocket accepts the Netty client, so the test reads the session's raw bytes
		// from the accepted socket.
		try (ServerSocket server = new ServerSocket(0)) {
			SocketChannel channel = (SocketChannel) new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new ChannelInboundHandlerAdapter()).connect(server.getLocalSocketAddress()).sync().channel();
			DataInputStream in = new DataInputStream(server.accept().getInputStream());
			H264TcpSession session = new H264TcpSession(new H264TcpSender(0), channel);
			session.setMaxBufferPackage(3);
			session.setMaxBufferPackageForResend(1);
			byte[] frame = { 0, 0, 0, 1, 0x41, 0 };
			byte[] key = { 0, 0, 0, 1, 0x65, 0 };
			byte[] sps = { 0, 0, 0, 1, 0x67, 0 };
			byte[] audio = { 1, 2, 3 };

			// The expected list shows all four frames go out while none are acknowledged.
			for (int i = 0; i < 4; i++)
				session.sendH264Data(frame, 0, 6, (byte) 2);
			// Over the limit: the frame is skipped and a reset is asked; until the reset only codec
			// config goes out.
			session.sendH264Data(frame, 0, 6, (byte) 2);
			// A second skipped frame adds no second reset; the list holds only one.
			session.sendH264Data(frame, 0, 6, (byte) 2);
			session.sendH264Data(sps, 0, 6, (byte) 2);
			assertEquals(List.of("video 1", "video 1", "video 1", "video 1", "reset", "video 7"), read(in, 6));

			session.reset();
			// After a skipped frame, video waits for a key frame.
			session.sendH264Data(frame, 0, 6, (byte) 2);
			session.sendH264Data(audio, 0, 3, (byte) 4);
			session.sendH264Data(audio, 0, 3, (byte) 4);
			// Two unacknowledged packets are more than maxBufferPackageForResend: the key frame waits.
			session.sendH264Data(key, 0, 6, (byte) 2);
			// One acknowledgment lowers the unacknowledged count enough for the next key frame to
			// go out, and the frame after it follows.
			session.packageReceived();
			session.sendH264Data(key, 0, 6, (byte) 2);
			session.sendH264Data(frame, 0, 6, (byte) 2);
			assertEquals(List.of("audio", "audio", "video 5", "video 1"), read(in, 4));
			channel.close().sync();
		} finally {
			group.shutdownGracefully();
		}
	}
}
