/*
 * Runs real NettyServer, NettyClient and NettyProxyServer instances on fixed loopback ports and
 * checks that a request is answered, that a client reconnects to a restarted server, its connected
 * and closed events, and relaying through the proxy. The handlers in this class are registered
 * globally, so the server answers App_ListGamesReq with "chess" and the client puts the list it
 * gets back into received. The client listener puts "connected" and "closed" into the same queue,
 * so each test reads events and replies in order through next(). NettyProxyHandler is also checked
 * alone on EmbeddedChannels.
 */
package com.obvonor.gameserver.network.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class NettyServerTest {

	/**
	 * Holds both listener events and reply lists; replaced before each test.
	 */
	static BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	@Handler(reqType = Messages.App_ListGamesReq.class)
	public static Messages.App_ListGamesResp handleApp_ListGamesReq(Messages.App_ListGamesReq req) {
		return Messages.App_ListGamesResp.newBuilder().addGames("chess").build();
	}

	@Handler(reqType = Messages.App_ListGamesResp.class)
	public static void handleApp_ListGamesResp(Messages.App_ListGamesResp resp) {
		received.add(resp.getGamesList());
	}

	@BeforeAll
	static void regist() {
		HandlerManager.regist(NettyServerTest.class);
	}

	@BeforeEach
	void newQueue() {
		// A new queue per test keeps late events from an earlier test, such as a "closed", out of
		// this one's reads.
		received = new LinkedBlockingQueue<>();
	}

	static NettyClient client(int port, String token) {
		NettyClient client = new NettyClient("127.0.0.1", port);
		// A null token means a direct connection; otherwise the token names the proxy's target as
		// host=H&port=P.
		client.setUseProxy(token != null);
		client.setToken(token);
		// The listener holds the queue current when the client was made, so later replacement of
		// received does not redirect its events.
		BlockingQueue<Object> events = received;
		client.setListener(new NettClientListener() {
			public void connected(NettyClient c) {
				events.add("connected");
			}

			public void closed(NettyClient c) {
				events.add("closed");
			}
		});
		return client;
	}

	static Object next() throws InterruptedException {
		// Returns null after 15 s, so a missing event fails the assertion instead of blocking the
		// test.
		return received.poll(15, TimeUnit.SECONDS);
	}

	@Test
	void requestIsAnsweredByTheServersHandler() throws Exception {
		NettyServer server = new NettyServer(16103);
		server.start();
		NettyClient client = client(16103, null);
		try {
			client.start();
			assertEquals("connected", next());
			client.sendMessage(Messages.App_ListGamesReq.getDefaultInstance());
			assertEquals(List.of("chess"), next());
		} finally {
			client.close();
			server.close();
		}
	}

	@Test
	void clientReconnectsOnceTheServerIsBack() throws Exception {
		NettyServer server = new NettyServer(16104);
		server.start();
		NettyClient client = client(16104, null);
		try {
			client.start();
			assertEquals("connected", next());
			// Closing the server must reach the client as a "closed" event.
			server.close();
			assertEquals("closed", next());
			server = new NettyServer(16104);
			server.start();
			// The client reconnects to the new server on the same port without another start().
			assertEquals("connected", next());
			client.sendMessage(Messages.App_ListGamesReq.getDefaultInstance());
			assertEquals(List.of("chess"), next());
		} finally {
			client.close();
			server.close();
		}
	}

	@Test
	void clientOpensAndClosesAndAFailedConnectReturns() throws Exception {
		NettyServer server = new NettyServer(16105);
		server.start();
		try {
			NettyClient client = client(16105, null);
			client.start();
			// start() returns with the connection already made; the listener events are read only
			// after close().
			assertTrue(client.isConnected());
			client.close();
			assertEquals("connected", next());
			assertEquals("closed", next());
		} finally {
			server.close();
		}
		NettyClient refused = client(16105, null);
		// The server is closed, so this connect is refused; start() still returns, and
		// isConnected() is false.
		refused.start();
		assertFalse(refused.isConnected());
		refused.close();
	}

	@Test
	void theProxyHandlerHandsEachBufferOnWithoutKeepingAReference() {
		EmbeddedChannel target = new EmbeddedChannel();
		new EmbeddedChannel(new NettyProxyHandler(target)).writeInbound(Unpooled.wrappedBuffer(new byte[] { 1, 2 }));
		// The wrapped buffer starts with one reference; still one on the target side means the
		// handler moved it on without releasing it or taking another.
		assertEquals(1, ((ByteBuf) target.readOutbound()).refCnt());
	}

	@Test
	void requestIsRelayedThroughTheProxyAndClosingTheTargetClosesTheClient() throws Exception {
		NettyServer server = new NettyServer(16106);
		server.start();
		NettyProxyServer proxy = new NettyProxyServer(16107);
		proxy.start();
		// The token sends the client through the proxy on 16107 to the server on 16106.
		NettyClient client = client(16107, "host=127.0.0.1&port=16106");
		try {
			client.start();
			assertEquals("connected", next());
			client.sendMessage(Messages.App_ListGamesReq.getDefaultInstance());
			assertEquals(List.of("chess"), next());
			// Closing the server closes the proxy's target connection, and the proxy then closes
			// the client, which reports "closed".
			server.close();
			assertEquals("closed", next());
		} finally {
			client.close();
			proxy.close();
			server.close();
		}
	}
}
