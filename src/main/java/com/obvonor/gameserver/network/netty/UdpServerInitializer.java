/*
 * Sets up a new datagram channel by storing it in the given NettyUdpServer's channel field and
 * adding that server as the pipeline's only handler, named "handler".
 */
package com.obvonor.gameserver.network.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * 添加对相关Handler的引用。
 */
public class UdpServerInitializer extends ChannelInitializer<NioDatagramChannel> {
    NettyUdpServer server;

    public UdpServerInitializer(NettyUdpServer server) {
        this.server = server;
    }

    @Override
    public void initChannel(NioDatagramChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // Setting the field here lets the server send on this channel.
        server.channel = ch;

        // 自己的逻辑Handler
        pipeline.addLast("handler", server);
    }
}
