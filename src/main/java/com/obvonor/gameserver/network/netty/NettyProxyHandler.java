/*
 * Inbound handler that writes every buffer its channel reads straight to a target channel, forming
 * one direction of a byte relay.
 */
package com.obvonor.gameserver.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyProxyHandler extends ChannelInboundHandlerAdapter {

	private static Logger logger = Logger.getLogger(NettyProxyHandler.class.getName());// 日志
	Channel targetChannel;

	public NettyProxyHandler(Channel targetChannel) {
		this.targetChannel = targetChannel;
	}

	/**
	 * 读取到数据，转发到目标连接
	 * 
	 * @param ctx
	 * @param msg
	 * @throws Exception
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf buf = (ByteBuf) msg;
		// Hands ownership of the buffer to the write, which releases it; a message that is not a
		// ByteBuf throws ClassCastException at the cast.
		targetChannel.writeAndFlush(buf);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Exceptions are only logged at INFO; the channel is not closed here.
		logger.log(Level.INFO, "Netty异常", cause);
	}
}
