/*
 * Marks a public method for HandlerManager.regist. request is the route name and defaults to
 * reqType's simple class name; reqType's newBuilder parses the payload; filters defaults to
 * "login".
 */
package com.obvonor.gameserver.network.handler;

import com.google.protobuf.GeneratedMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记处理器
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Handler {

	public String request() default "";

	public String filters() default "login";

	public Class<? extends GeneratedMessage> reqType();
}
