/*
 * Tests HandlerManager's dispatch: a filter that can refuse a message before its handler runs,
 * handler return values sent back on the session, a non-static handler run on the object that the
 * bean factory gives, and datagram handlers found by request name. Every handler adds one entry to
 * the static calls list, which the tests compare against. clear() empties that list and resets the
 * filters after each test, so a filter from one test cannot refuse messages in the next.
 */
package com.obvonor.gameserver.network.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.protocols.Messages;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HandlerManagerTest {

	/**
	 * Static so the static handlers can write to it; each test reads it and clear() empties it.
	 */
	static List<Object> calls = new ArrayList<>();

	/** Collects what the handlers send back. */
	static class RecordingSession implements Session {
		List<Message> sent = new ArrayList<>();

		public void sendMessage(Message message) {
			sent.add(message);
		}

		/**
		 * Attributes are not kept, and getAttribute always returns null.
		 */
		public void setAttribute(String key, Object value) {
		}

		public Object getAttribute(String key) {
			return null;
		}

		public boolean isClosed() {
			return false;
		}
	}

	public static class Handlers {
		String name;

		@Handler(reqType = Messages.HeartBeat.class)
		public static Messages.HeartBeat handleHeartBeat(Messages.HeartBeat beat) {
			calls.add(beat.getTime());
			return Messages.HeartBeat.newBuilder().setTime(beat.getTime() + 1).build();
		}

		@Handler(reqType = Messages.App_ProxyConnect.class, filters = "")
		public Messages.App_ProxyConnect handleConnect(Messages.App_ProxyConnect connect, Session session) {
			calls.add(name + ":" + connect.getToken());
			return null;
		}

		@Handler(request = "udp", reqType = Messages.App_ProxyConnect.class)
		public static Messages.App_ProxyReady handleUdp(Messages.App_ProxyConnect connect, DatagramSocket ds,
				DatagramPacket dp) {
			calls.add(connect.getToken() + "@" + dp.getLength());
			return Messages.App_ProxyReady.getDefaultInstance();
		}
	}

	@AfterEach
	void clear() {
		calls.clear();
		// A fresh 10-slot array drops the filter that a test added.
		HandlerManager.filters = new Filter[10];
	}

	@Test
	void aRefusingFilterDropsTheMessageAndAPassingOneSendsTheReturn() throws Exception {
		HandlerManager.regist(Handlers.class);
		List<String> refused = new ArrayList<>();
		HandlerManager.addFilter(new Filter() {
			public boolean filter(Message message, Session ss) {
				// Passes a message unless its simple class name is in refused, so the test can
				// switch refusal on and off without adding a second filter.
				return !refused.contains(message.getClass().getSimpleName());
			}

			public boolean accept(String filterName) {
				return "login".equals(filterName);
			}
		});
		RecordingSession session = new RecordingSession();
		Messages.HeartBeat beat = Messages.HeartBeat.newBuilder().setTime(41).build();

		refused.add("HeartBeat");
		// While "HeartBeat" is refused, the handler never runs and the session gets nothing.
		HandlerManager.handle(beat, session);
		assertEquals(List.of(), calls);
		assertEquals(List.of(), session.sent);

		refused.clear();
		HandlerManager.handle(beat, session);
		assertEquals(List.of(41L), calls);
		// Once the filter passes, the handler saw time 41 and its reply with time 42 reached the
		// session.
		assertEquals(List.of(Messages.HeartBeat.newBuilder().setTime(42).build()), session.sent);
	}

	@Test
	void aNonStaticHandlerRunsOnTheBeanFactorysObject() throws Exception {
		HandlerManager.regist(Handlers.class);
		Handlers bean = new Handlers();
		bean.name = "bean";
		// The factory returns the same bean for any class; the finally puts the default factory
		// back so later tests don't get this bean.
		HandlerManager.setHandlerBeanFactory(cls -> bean);
		try {
			HandlerManager.handle(Messages.App_ProxyConnect.newBuilder().setToken("t").build(), new RecordingSession());
		} finally {
			HandlerManager.setHandlerBeanFactory(new DefaultHandlerBeanFactory());
		}
		// "bean:t" shows the method ran on the factory's object, whose name is "bean".
		assertEquals(List.of("bean:t"), calls);
	}

	@Test
	void datagramsAreParsedAndHandledByRequestName() throws Exception {
		HandlerManager.regist(Handlers.class);
		byte[] body = Messages.App_ProxyConnect.newBuilder().setToken("u").build().toByteArray();
		// Two spare bytes before the body check that offset and length are honoured: parsing
		// starts at 2 and reads body.length bytes.
		byte[] data = new byte[body.length + 2];
		System.arraycopy(body, 0, data, 2, body.length);
		DatagramPacket dp = new DatagramPacket(data, data.length);

		assertEquals("u", ((Messages.App_ProxyConnect) HandlerManager.parse("udp", data, 2, body.length)).getToken());
		// With request "udp", a null socket and the packet, handle returns the handler's
		// App_ProxyReady.
		assertEquals(Messages.App_ProxyReady.getDefaultInstance(),
				HandlerManager.handle("udp", null, dp, 2, body.length, null));
		// dp.getLength() is the whole array, body.length + 2, since the packet wraps all of data.
		assertEquals(List.of("u@" + data.length), calls);

		// An unknown request name gives null from parse, handle and getMessageBuilder rather than
		// an exception.
		assertNull(HandlerManager.parse("nobody", data, 2, body.length));
		assertNull(HandlerManager.handle("nobody", null, dp, 2, body.length, null));
		assertNull(HandlerManager.getMessageBuilder("nobody"));
		// The builder for "udp" is one for App_ProxyConnect, the reqType of the udp handler.
		assertEquals(Messages.App_ProxyConnect.newBuilder().build(), HandlerManager.getMessageBuilder("udp").build());
	}
}
