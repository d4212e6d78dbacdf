/*
 * Runs a UDP endpoint that sends raw byte arrays to one fixed server address and turns each
 * datagram it receives into a DropableMessageSegment for the given receiver. start() binds the
 * channel on a separate thread and blocks the caller until that thread has bound or failed,
 * handing off through lockObj and started. The channel field is shared between that thread and
 * callers, so stop(), sendMessage() and send() rely on start() having run first.
 */
package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.network.stream.DropableMessageReceiver;
import com.obvonor.gameserver.network.stream.DropableMessageSegment;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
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

public class NettyUdpClient extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final Logger logger = Logger.getLogger(NettyUdpClient.class.getName());
    int port;
    String serverHost;
    int serverPort;
    Channel channel;
    DropableMessageReceiver manager;

    /**
     * Monitor for the start-up handshake between start() and the worker thread.
     */
    Object lockObj = new Object();

    /** Set once the worker thread has bound or failed, so start() knows whether to wait. */
    boolean started = false;

    public NettyUdpClient(int port, String serverHost, int serverPort, DropableMessageReceiver manager) {
        this.port = port;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.manager = manager;
    }

    public void start() {
        final NettyUdpClient client = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventLoopGroup workerGroup = new NioEventLoopGroup();
                try {
                    Bootstrap b = new Bootstrap();
                    b.group(workerGroup)
                            .channel(NioDatagramChannel.class)
                            .option(ChannelOption.SO_BROADCAST, true)
                            .handler(client);
                    System.out.println("[UDP 启动了]");
                    // sync() blocks until the bind completes or throws, so channel is set before
                    // started is signalled.
                    channel = b.bind(port).sync().channel();
                    synchronized (lockObj) {
                        started = true;
                        lockObj.notify();
                    }
                    // Holds the worker thread here until the channel is closed, for example by
                    // stop(); the finally block then shuts the event loop group down.
                    channel.closeFuture().await();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "UDP客户端出现异常。", e);
                    // Signals on failure too, so the waiting start() call does not block forever;
                    // channel may then still be null.
                    synchronized (lockObj) {
                        started = true;
                        lockObj.notify();
                    }
                } finally {
                    workerGroup.shutdownGracefully();
                    logger.log(Level.INFO, "[UDP 关闭了]");
                }
            }
        }).start();
        synchronized (lockObj) {
            try {
                // The loop covers a worker that finished before wait() is reached as well as
                // spurious wakeups; an interrupt ends the wait, and start() returns in whatever
                // state the worker has reached.
                while (!started) {
                    lockObj.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (channel != null) {
            channel.close();
        }
    }

    public void sendMessage(byte[] data) {
        // The address is built, and the host resolved, on every call; no segmenting happens here,
        // so data has to fit in one datagram.
        InetSocketAddress addr = new InetSocketAddress(serverHost, serverPort);
        ByteBuf buf = Unpooled.wrappedBuffer(data);
        DatagramPacket dpt = new DatagramPacket(buf, addr);
        channel.writeAndFlush(dpt);
    }

    public void send(DatagramPacket dpt) {
        channel.writeAndFlush(dpt);
    }


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket dpt) throws Exception {
        // Each datagram is decoded as exactly one segment, here because
        // SimpleChannelInboundHandler releases the packet once this method returns.
        DropableMessageSegment segment = new DropableMessageSegment();
        segment.decode(dpt.content());
        manager.updateSegment(segment);
        System.out.println("Client read segment: " + segment.segment);
    }
}
