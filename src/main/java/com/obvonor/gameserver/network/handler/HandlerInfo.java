/*
 * Pairs a registered handler method with its annotation. It also looks up reqType's static
 * newBuilder method on first use and caches it, so later parses skip that lookup.
 */
package com.obvonor.gameserver.network.handler;

import java.lang.reflect.Method;

public class HandlerInfo {
	Handler annotation;
	Method method;

	Method messageNewBuilder;

	public Method getMessageNewBuilder() throws NoSuchMethodException, SecurityException {
		if (messageNewBuilder == null) {
			messageNewBuilder = annotation.reqType().getMethod("newBuilder");
		}
		return messageNewBuilder;
	}

	public Handler getAnnotation() {
		return annotation;
	}

	public Method getMethod() {
		return method;
	}

}
