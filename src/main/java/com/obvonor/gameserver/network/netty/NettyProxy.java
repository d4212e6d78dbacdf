/*
 * Opens an outbound TCP connection to a host and port and relays every raw byte it receives back
 * to the source channel given in the constructor. It closes that source when the outbound channel
 * is unregistered. The outbound channel runs on the source channel's event loop, and its handler
 * stores the channel in the channel field on registration; sendMessage, isClosed and isConnected
 * then act on it. start does not wait for the connection; the thread it starts waits on
 * closeFuture and then sets the closed flag.
 */
package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Network;
import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyProxy implements Runnable, Network {

	private static final Logger logger = Logger.getLogger(NettyProxy.class.getName());
	private String host;
	private int port;
	protected Channel channel;
	ChannelFuture channelFuture;
	EventLoopGroup workerGroup;
	private String name = "cloud";
	private boolean closed = false;// 是否已关闭
	/**
	 * Receives the bytes read from the outbound connection and is closed when that connection goes
	 * away; its event loop also drives the outbound channel.
	 */
	private Channel sourceChannel;// 传送来源，

	public NettyProxy(String host, int port, Channel sourceChannel) {
		this.host = host;
		this.port = port;
		this.sourceChannel = sourceChannel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void sendMessage(Message message) {
		if (channel == null || !channel.isActive()) {
			logger.log(Level.INFO, "Netty未连接或已关闭");
		} else
			channel.writeAndFlush(message);
	}

	@Override
	public void close() {
		if (channel != null)
			channel.close();
	}

	@Override
	public void start() {
		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.channel(NioSocketChannel.class).handler(new SimpleChannelInboundHandler<ByteBuf>() {

				@Override
				protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
					// SimpleChannelInboundHandler releases the buffer after channelRead0 returns,
					// and the write releases it once it is sent. This extra reference keeps the
					// buffer alive until the write finishes.
					ReferenceCountUtil.retain(in);
					sourceChannel.writeAndFlush(in);
				}

				@Override
				public void channelActive(ChannelHandlerContext ctx) throws Exception {

				}

				@Override
				public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
					// 监听到代理的连接关闭，关闭源连接
					if (sourceChannel != null) {
						// Unregistration also follows a failed connect, so the source is closed in
						// that case too.
						sourceChannel.close();
					}

				}

				@Override
				public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
					// Set on registration, before the connect completes, so isConnected stays
					// false until the channel turns active.
					channel = ctx.channel();
				}

			});
			bootstrap.option(ChannelOption.TCP_NODELAY, true);
			// Sharing the source channel's event loop puts the relay handler and the writes to the
			// source on one thread.
			bootstrap.group(sourceChannel.eventLoop());
			// Not synced: start returns while the connect is pending, and connect failures surface
			// through the future, not this catch.
			channelFuture = bootstrap.connect(this.host, this.port);
			// 接收服务器数据
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			// channelFuture.channel() exists as soon as connect returns, so this thread can wait
			// on its closeFuture before the connection is made.
			channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closed = true;
		}

	}

	@Handler(reqType = Messages.HeartBeat.class)
	public static void handleHeartBeat(Messages.HeartBeat beat, Session session) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Netty客户端收到心跳包.");
	}

	@Override
	public long getLastActiveTime() {
		// Activity and send times always read as the current time, and the heartbeat and activity
		// setters do nothing.
		return System.currentTimeMillis();
	}

	@Override
	public void sendHeartBeat() throws IOException {
	}

	@Override
	public boolean isClosed() {
		if (channel == null || !channel.isActive())
			return true;
		else
			return false;
	}

	@Override
	public boolean isConnected() {
		if (channel == null || !channel.isActive())
			return false;
		else
			return true;
	}

	@Override
	public void setLastActiveTime(long lastActiveTime) {
	}

	@Override
	public long getLastSendTime() {
		return System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
