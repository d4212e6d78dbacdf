package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.network.Session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

/**
 * Keeps each channel's session on the channel itself, and builds the protobuf pipeline that the
 * server and the client share.
 */
public class ChannelUtils {

	private static final AttributeKey<Session> SESSION = AttributeKey.valueOf("session");

	public static void addChannelSession(Channel channel, Session session) {
		channel.attr(SESSION).set(session);
	}

	public static Session getChannelSession(Channel channel) {
		return channel.attr(SESSION).get();
	}

	/**
	 * Gives the channel a NettySession and the protobuf pipeline.
	 */
	public static void initProtobufChannel(Channel ch, boolean isClient) {
		addChannelSession(ch, new NettySession(ch));
		initProtobufPipeline(ch, isClient);
	}

	/**
	 * Adds the 7 protobuf handlers: 4-byte length frames of at most 2,097,152 bytes, a heartbeat
	 * after 5 s without writes and a close after 15 s without reads.
	 */
	public static void initProtobufPipeline(Channel ch, boolean isClient) {
		ChannelPipeline pipeline = ch.pipeline();

		pipeline.addLast("idleStateHandler", new IdleStateHandler(15, 5, 0));
		pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(2097152, 0, 4, 0, 4));

		pipeline.addLast("protobufDecoder", new ProtobufDecoder());
		pipeline.addLast("messageHandler", new MessageHandler());
		pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
		pipeline.addLast("protobufEncoder", new ProtobufEncoder());
		pipeline.addLast("idleHandler", new TimeoutHandler(isClient));
	}
}
