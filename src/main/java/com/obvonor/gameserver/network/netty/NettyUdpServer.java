/*
 * Runs a UDP endpoint that remembers whoever last sent it a datagram and replies by splitting a
 * byte array into DropableMessageSegments, one datagram each. start() binds on a background thread
 * and returns at once, so channel stays null until the bind completes. Every inbound datagram
 * replaces the stored client address and triggers a 65536-byte reply.
 */
package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.network.stream.DropableMessage;
import com.obvonor.gameserver.network.stream.DropableMessageSegment;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyUdpServer extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final Logger logger = Logger.getLogger(NettyUdpServer.class.getName());
    int port;
    Channel channel;
    /**
     * Address of the most recent sender; null until the first datagram arrives and overwritten by
     * each later one.
     */
    InetSocketAddress client;

    public NettyUdpServer(int port) {
        this.port = port;
    }

    public void start() {
        final NettyUdpServer server = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventLoopGroup workerGroup = new NioEventLoopGroup();
                try {
                    Bootstrap b = new Bootstrap();
                    b.group(workerGroup)
                            .channel(NioDatagramChannel.class)
                            .handler(server)
                            .option(ChannelOption.SO_BROADCAST, true)
                            .option(ChannelOption.SO_RCVBUF, 1048576)
                            .option(ChannelOption.SO_SNDBUF, 1048576);
                    ChannelFuture f = b.bind(port).sync();
                    channel = f.channel();
                    System.out.println("[UDP 启动了，端口：" + port + "]");
                    // Keeps the worker thread alive until stop() closes the channel; because
                    // start() does not wait, a bind failure is only logged here.
                    f.channel().closeFuture().await();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "UDP服务器出现异常。", e);
                } finally {
                    workerGroup.shutdownGracefully();
                    logger.log(Level.INFO, "[UDP 关闭了]");
                }
            }
        }).start();
    }

    public void stop() {
        if (channel != null) {
            channel.close();
        }
    }

    public void sendMessage(byte[] data) {
        // With no client recorded yet the data is dropped without any notice.
        if (client == null) {
            return;
        }
        DropableMessage message = new DropableMessage(data);
        for (DropableMessageSegment segment : message.getSegments()) {
            // A fresh buffer per segment, because each writeAndFlush hands its packet's buffer to
            // Netty to release.
            ByteBuf buf = Unpooled.buffer();
            segment.encode(buf);
            DatagramPacket dpt = new DatagramPacket(buf, client);
            channel.writeAndFlush(dpt);
            System.out.println("发送片段：" + segment.segment);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket dpt) throws Exception {
        System.out.println("Client连接了");
        // The sender is stored before sendMessage() runs so the reply goes back to it.
        client = dpt.sender();
        byte[] bytes = new byte[65536];
        bytes[bytes.length - 1] = 1;
        sendMessage(bytes);
    }
}
