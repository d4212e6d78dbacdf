package com.obvonor.gameserver.network.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Gives the client its channel while connecting, so start() can write to it right after.
 */
public class NettyClientChannelInitializer extends ChannelInitializer<SocketChannel> {
	NettyClient client;

	public NettyClientChannelInitializer(NettyClient client) {
		this.client = client;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		client.setChannel(ch);
		ChannelUtils.initProtobufChannel(ch, true);
	}
}
