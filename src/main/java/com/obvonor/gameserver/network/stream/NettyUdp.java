/*
 * Runs one Netty UDP socket on a given port, bound on its own thread, and sends datagrams either
 * to a remembered client address or to an explicit host and port. start() blocks the caller,
 * through started and lockObj, until the worker has bound the port or failed. The worker then
 * waits for the channel to close, which stop() triggers, and shuts its event loop down. Incoming
 * datagrams go to the handler passed to the constructor.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyUdp {
    private static Logger logger = Logger.getLogger(NettyUdp.class.getName());

    int port;

    /**
     * This is null until the bind in start() succeeds, and it stays null if the bind fails.
     */
    Channel channel;

    ChannelHandler channelHandler;

    /**
     * Destination for send(byte[]) and send(segment). It is set through setClient, or directly by
     * NettyUdpGroup's client constructor.
     */
    InetSocketAddress client;

    Object lockObj = new Object();

    /** Set once the worker thread has bound or failed, so start() knows whether to wait. */
    boolean started = false;

    public NettyUdp(int port, ChannelHandler channelHandler) {
        this.port = port;
        this.channelHandler = channelHandler;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventLoopGroup workerGroup = new NioEventLoopGroup();
                try {
                    Bootstrap b = new Bootstrap();
                    b.group(workerGroup)
                            .channel(NioDatagramChannel.class)
                            .handler(channelHandler)
                            .option(ChannelOption.SO_BROADCAST, true)
                            .option(ChannelOption.SO_RCVBUF, 1024 * 1024)
                            .option(ChannelOption.SO_SNDBUF, 1024 * 1024);

                    // sync() rethrows a bind failure, which lands in the catch below and still
                    // releases the waiting caller.
                    ChannelFuture f = b.bind(port).sync();

                    NettyUdp.this.channel = f.channel();

                    System.out.println("[UDP 启动了，端口：" + port + "]");
                    synchronized (lockObj) {
                        started = true;
                        lockObj.notifyAll();
                    }

                    f.channel().closeFuture().await();

                } catch (Exception e) {
                    logger.log(Level.WARNING, "UDP出现异常。", e);
                    synchronized (lockObj) {
                        started = true;
                        lockObj.notifyAll();
                    }

                } finally {
                    // Runs after the channel closes or the bind fails, and frees the event loop
                    // threads.
                    workerGroup.shutdownGracefully();
                    logger.log(Level.INFO, "[UDP 关闭了]");
                }
            }
        }).start();

        synchronized (lockObj) {
            try {
                // Checking the flag in a loop covers the worker finishing before this wait begins,
                // and any wakeup while the flag is still false.
                while (!started) {
                    lockObj.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setClient(Channel cnl, InetSocketAddress client) {
        // Only the address of a datagram that arrived on this socket's own channel is taken.
        if (cnl == channel) {
            this.client = client;
        }
    }

    public void send(byte[] bytes) {
        // wrappedBuffer does not copy, so the array must stay unchanged until the write has gone
        // out.
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        DatagramPacket dpt = new DatagramPacket(buf, client);
        channel.writeAndFlush(dpt);
    }

    public void send(byte[] bytes, String host, int port) {
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        DatagramPacket dpt = new DatagramPacket(buf, new InetSocketAddress(host, port));
        channel.writeAndFlush(dpt);
    }

    public void send(DropableMessageSegment segment) {
        ByteBuf buf = Unpooled.buffer();
        segment.encode(buf);
        DatagramPacket dpt = new DatagramPacket(buf, client);
        channel.writeAndFlush(dpt);
    }

    public void stop() {
        if (channel != null) {
            channel.close();
        }
    }
}
