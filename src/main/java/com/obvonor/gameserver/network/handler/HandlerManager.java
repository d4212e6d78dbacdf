/*
 * Static registry that routes protobuf requests to annotated methods. regist scans a class and
 * maps request names to HandlerInfo; parse and handle then look a name up, build the message
 * through reqType's newBuilder, get a target object and invoke the method reflectively. The
 * handle(Message, Session) path also runs the registered filters first and sends any non-null
 * reply back through the session. All state lives in static fields shared by every caller, so a
 * request is only routed after regist has run for its class.
 */
package com.obvonor.gameserver.network.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Session;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

public class HandlerManager {

	/**
	 * Keyed by request name, which defaults to the request message's simple class name.
	 */
	public static Map<String, HandlerInfo> handlers = new HashMap<>();

	private static HandlerBeanFactory handlerBeanFactory = new DefaultHandlerBeanFactory();

	/**
	 * Fixed capacity of 10; slots fill from index 0, and the first null slot ends every scan.
	 */
	public static Filter[] filters = new Filter[10];

	public static void addFilter(Filter filter) {
		// The filter takes the first empty slot; when all 10 slots are filled, it is silently not
		// added.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] == null) {
				filters[i] = filter;
				break;
			}
		}
	}

	public static void regist(Class<?> cls) {
		// getMethods returns public methods only, inherited ones included, so non-public annotated
		// methods are never registered.
		for (Method m : cls.getMethods()) {
			Handler h = m.getAnnotation(Handler.class);
			if (h != null) {

				// 记录处理方法，请求名默认取请求消息的类名
				HandlerInfo info = new HandlerInfo();
				info.annotation = h;
				info.method = m;
				String request = h.request();
				if (request == null || "".equals(request)) {
					request = h.reqType().getSimpleName();
				}
				// A later registration under the same request name replaces the earlier entry.
				handlers.put(request, info);
			}
		}

	}

	public static Message parse(String request, byte[] data, int offset, int len)
			throws InvalidProtocolBufferException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		HandlerInfo info = handlers.get(request);
		// Unknown names print a notice and return null rather than throwing.
		if (info != null) {
			Method build = info.getMessageNewBuilder();
			// newBuilder is static, so it is invoked with a null target; mergeFrom reads only the
			// len bytes starting at data[offset].
			Message.Builder builder = (Message.Builder) build.invoke(null);
			builder.mergeFrom(data, offset, len);
			return builder.build();
		} else {
			System.out.println("未处理的请求：" + request);
			return null;
		}
	}

	/**
	 * 处理消息
	 * 
	 * @param request
	 * @param ds
	 * @param dp
	 * @param offset
	 * @param len
	 * @param session
	 * @return
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws InvalidProtocolBufferException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */

	public static Message handle(String request, DatagramSocket ds, DatagramPacket dp, int offset, int len,
			Session session) throws InstantiationException, IllegalAccessException, InvalidProtocolBufferException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Parses straight from the packet's backing array, so offset and len must be positions in
		// dp.getData().
		return handle(request, dp.getData(), ds, dp, offset, len, session);
	}

	public static Message handle(String request, byte[] data, DatagramSocket ds, DatagramPacket dp, int offset, int len,
			Session session) throws InstantiationException, IllegalAccessException, InvalidProtocolBufferException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		HandlerInfo info = handlers.get(request);
		if (info != null) {
			Method build = info.getMessageNewBuilder();
			Message.Builder builder = (Message.Builder) build.invoke(null);
			builder.mergeFrom(data, offset, len);
			Message message = builder.build();
			Message resp = null;
			Object handler = createHandlerObject(info.method);
			// The handler's parameter count selects its arguments: 1 gets the message, 2 adds the
			// session, and any other count gets the message, socket and packet. A void handler
			// yields a null reply.
			int paramsCount = info.method.getParameterTypes().length;
			if (paramsCount == 1) {
				resp = (Message) info.method.invoke(handler, message);
			} else if (paramsCount == 2) {
				resp = (Message) info.method.invoke(handler, message, session);
			} else {
				resp = (Message) info.method.invoke(handler, message, ds, dp);
			}
			return resp;
		} else {
			System.out.println("未处理的请求：" + request);
			return null;
		}
	}

	/**
	 * 创建处理器对象，静态方法不需要对象
	 * 
	 * @param method
	 * @see com.obvonor.gameserver.network.handler.HandlerBeanFactory
	 * @return
	 */
	public static Object createHandlerObject(Method method) {
		// Static handlers need no instance, since Method.invoke ignores the target for them.
		// Otherwise the factory builds the target for every call; DefaultHandlerBeanFactory makes
		// a new instance each time.
		if ((method.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
			return null;
		} else {
			return handlerBeanFactory.create(method.getDeclaringClass());
		}
	}

	public static void handle(Message message, Session session)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {

		// Routing here uses the message's simple class name, so a handler registered under a
		// custom request name is not found on this path.
		HandlerInfo info = handlers.get(message.getClass().getSimpleName());
		if (info != null) {
			String filterNames = info.getAnnotation().filters();
			// An empty filters value bypasses all filters.
			if (filterNames != null && !"".equals(filterNames)) {
				// Filters that don't accept are skipped. The first one that accepts decides: false
				// drops the message, and true ends filtering. Reaching an empty slot runs the
				// handler unfiltered.
				for (int i = 0; i < filters.length; i++) {
					if (filters[i] == null) {
						break;
					} else if (filters[i].accept(filterNames)) {
						if (!filters[i].filter(message, session)) {
							return;
						} else {
							break;
						}
					} else {
						continue;
					}
				}
			}

			Message resp = null;
			Object handler = createHandlerObject(info.method);
			// Only 1- and 2-parameter handlers are invoked here; any other count leaves resp null,
			// so nothing is called or sent.
			int paramsCount = info.method.getParameterTypes().length;
			if (paramsCount == 1) {
				resp = (Message) info.method.invoke(handler, message);
			} else if (paramsCount == 2) {
				resp = (Message) info.method.invoke(handler, message, session);
			}
			// A non-null reply goes back on the same session; an IOException from sending
			// propagates to the caller.
			if (resp != null) {
				session.sendMessage(resp);
			}
		} else {
			System.out.println("消息未注册处理器，" + message.getClass().getSimpleName());
		}
	}

	public static Message.Builder getMessageBuilder(String action) {
		HandlerInfo info = handlers.get(action);
		if (info != null) {
			try {
				// Exceptions from the reflective lookup or call are swallowed, so null means
				// either an unknown action or a failed builder call.
				Method build = info.getMessageNewBuilder();
				return (Message.Builder) build.invoke(null);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static void setHandlerBeanFactory(HandlerBeanFactory hbf) {
		// Replaces the factory for every later non-static handler call made by any caller.
		HandlerManager.handlerBeanFactory = hbf;
	}

}
