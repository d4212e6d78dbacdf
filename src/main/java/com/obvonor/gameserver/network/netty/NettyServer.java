package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Protobuf TCP server: each accepted channel gets a NettySession and the protobuf pipeline, and
 * every message goes to the handler registered for it in HandlerManager.
 */
public class NettyServer {

	private static final Logger logger = Logger.getLogger(NettyServer.class.getName());
	private int port;
	private Channel channel;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	static {
		// Registers handleHeartBeat so the clients' heartbeats have a handler.
		HandlerManager.regist(NettyServer.class);
	}

	public NettyServer(int port) {
		this.port = port;
	}

	/**
	 * Binds the port and returns; the server runs on its own threads until close().
	 */
	public void start() throws InterruptedException {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) throws Exception {
						ChannelUtils.initProtobufChannel(ch, false);
						logger.info("客户端连接了：" + ch);
					}
				}).option(ChannelOption.SO_BACKLOG, 1024).childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.TCP_NODELAY, true);
		try {
			channel = b.bind(port).sync().channel();
			logger.info("Netty服务器启动了，端口：" + port);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * Returns once the port is closed; the accepted channels close with the event loops.
	 */
	public void close() {
		if (channel != null) {
			channel.close().awaitUninterruptibly();
		}
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}

	@Handler(reqType = Messages.HeartBeat.class)
	public static void handleHeartBeat(Messages.HeartBeat beat, Session session) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Netty服务器收到心跳包.");
	}
}
