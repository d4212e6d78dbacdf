/*
 * Builds the pipeline for a receiver's new channel: it stores the channel on the receiver,
 * registers a session for it, and installs the protobuf pipeline when a proxy with a token is in
 * use, or the stream pipeline otherwise.
 */
package com.obvonor.gameserver.network.stream;

import com.obvonor.gameserver.network.netty.ChannelUtils;
import com.obvonor.gameserver.network.netty.NettySession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

public class H264TcpReceiverInitialzer extends ChannelInitializer<SocketChannel> {
	H264TcpReceiver client;

	public H264TcpReceiverInitialzer(H264TcpReceiver client) {
		this.client = client;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		client.setChannel(ch);

		NettySession session = new NettySession(ch);
		ChannelUtils.addChannelSession(ch, session);

		if (client.useProxy && client.token != null) {
			initProxyChannel(ch);
		} else {
			initNormalChannel(ch, client);
		}
	}

	/**
	 * Static so start() can rebuild the stream pipeline on a channel after the proxy handshake.
	 */
	public static void initNormalChannel(Channel ch, H264TcpReceiver client) {
		ChannelPipeline pipeline = ch.pipeline();

		pipeline.addLast("idleStateHandler", new IdleStateHandler(15, 5, 0));
		// Frames up to 2097152 bytes with a 4-byte length at offset 0, stripped so the handler
		// sees the type byte first.
		pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(2097152, 0, 4, 0, 4));

		pipeline.addLast("messageHandler", new H264TcpReceiverHandler(client));
		pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
		pipeline.addLast("idleHandler", new H264TcpTimeoutHandler(false));
	}

	public void initProxyChannel(Channel ch) {
		ChannelUtils.initProtobufPipeline(ch, false);
	}
}
