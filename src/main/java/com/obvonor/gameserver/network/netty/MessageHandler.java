package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.handler.HandlerManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each decoded message, with its channel's session, to the handler registered for it; a
 * handler's non-null return goes back on the same session.
 */
public class MessageHandler extends ChannelInboundHandlerAdapter {

	private static Logger logger = Logger.getLogger(MessageHandler.class.getName());

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		HandlerManager.handle((Message) msg, ChannelUtils.getChannelSession(ctx.channel()));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.log(Level.INFO, "Netty异常", cause);
	}
}
