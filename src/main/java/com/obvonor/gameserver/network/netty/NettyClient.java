/*
 * TCP client that connects to one host and port with Netty, sends protobuf messages over the
 * channel, and reconnects by itself after the link drops. start blocks until the connect succeeds
 * or fails. A thread running run then waits for the channel to close and marks the client closed.
 * A single AutoConnectChecker thread, created by the first start, polls every 5 seconds and calls
 * start again when that flag is set. The volatile flags autoConnect, closed and connecting are
 * shared between these threads; close clears autoConnect to stop the checker, while isClosed and
 * isConnected read only the channel's state.
 */
package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Network;
import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyClient implements Runnable, Network {

	private static final Logger logger = Logger.getLogger(NettyClient.class.getName());
	private String host;
	private int port;
	protected Channel channel;
	private ChannelFuture channelFuture;
	EventLoopGroup workerGroup;
	/**
	 * -1 means no CONNECT_TIMEOUT_MILLIS option is set, leaving Netty's default in place.
	 */
	private int connectTimeOut = -1;
	private String name = "cloud";

	private volatile boolean autoConnect = true;// 是否自动重连
	/**
	 * Set when a connect attempt fails or the channel closes, and cleared by the checker just
	 * before it reconnects; isClosed ignores it.
	 */
	private volatile boolean closed = false;// 是否已关闭
	private AutoConnectChecker autoConnector = new AutoConnectChecker(this);

	protected String token;
	protected boolean useProxy;

	private NettClientListener listener;

	private Thread autoConnectThread = null;

	/**
	 * Keeps the checker from starting a second connect while start is still running.
	 */
	private volatile boolean connecting = false; // 是否正在连接服务器

	static {
		// Registers handleHeartBeat with HandlerManager when the class loads, so HeartBeat
		// messages routed by simple class name reach it.
		HandlerManager.regist(NettyClient.class);
	}

	public NettyClient(String host, int port) {
		this.host = host;
		this.port = port;

	}

	public NettyClient(String host, int port, int connectTimeOut) {
		this.host = host;
		this.port = port;
		this.connectTimeOut = connectTimeOut;
	}

	public void setListener(NettClientListener listener) {
		this.listener = listener;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public void setToken(String token) {
		this.token = token;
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
		// The checker sees this after its next sleep and ends. The channel closing then lets run
		// mark the client closed and notify the listener.
		this.autoConnect = false;// 不再重新连接
		if (channel != null)
			channel.close();
	}

	@Override
	public void start() {
		this.connecting = true;
		// Each start builds a new one-thread event loop group, which run or the failure path shuts
		// down, so a reconnect never reuses the old group.
		workerGroup = new NioEventLoopGroup(1);
		try {
			Bootstrap b = new Bootstrap();
			b.group(workerGroup);
			b.channel(NioSocketChannel.class);
			b.option(ChannelOption.SO_KEEPALIVE, true);
			b.option(ChannelOption.SO_RCVBUF, 2465792);
			b.option(ChannelOption.TCP_NODELAY, true);
			if (connectTimeOut != -1) {
				b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeOut);
			}
			b.handler(new NettyClientChannelInitializer(this));
			// sync blocks the calling thread until the connection succeeds or throws; on
			// reconnects that thread is the checker.
			channelFuture = b.connect(this.host, this.port).sync();
			// 接收服务器数据
			new Thread(this).start();
			if (useProxy && token != null) {// 如果可以代理服务器请求，则发送连接请求
				// These writes go through the channel field, so it must already be set through
				// setChannel when connect returns. The connect request carrying the token is sent
				// before the ready notice.
				Messages.App_ProxyConnect.Builder ap = Messages.App_ProxyConnect.newBuilder();
				ap.setToken(token);
				channel.writeAndFlush(ap.build());

				Messages.App_ProxyReady.Builder apr = Messages.App_ProxyReady.newBuilder();
				channel.writeAndFlush(apr.build());// 就绪
			}
			if (listener != null) {
				listener.connected(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here marks the client closed and shuts its group down, so the checker
			// retries about 5 seconds later.
			this.closed = true;
			workerGroup.shutdownGracefully();
		} finally {
			// Only the first start creates the checker thread; reconnects then run on that thread
			// itself.
			if (autoConnectThread == null) {
				autoConnectThread = new Thread(autoConnector);
				autoConnectThread.start();
			}
			// Cleared in finally so the checker can act again whether the attempt succeeded or
			// failed.
			this.connecting = false;

		}
	}

	@Override
	public void run() {
		try {
			// Runs on its own thread and blocks until the channel closes.
			channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting the group down and setting closed here is what lets the checker reconnect,
			// unless close has cleared autoConnect.
			workerGroup.shutdownGracefully();
			this.closed = true;
			if (listener != null)
				listener.closed(this);
		}

	}

	/**
	 * A HeartBeat from the server is only logged at FINE, and no reply is returned.
	 */
	@Handler(reqType = Messages.HeartBeat.class)
	public static void handleHeartBeat(Messages.HeartBeat beat, Session session) {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Netty客户端收到心跳包.");
	}

	@Override
	public long getLastActiveTime() {
		// Always reports the current time, and setLastActiveTime and sendHeartBeat do nothing, so
		// the activity time never lags behind the clock.
		return System.currentTimeMillis();
	}

	@Override
	public void sendHeartBeat() throws IOException {
	}

	@Override
	public boolean isClosed() {
		// Reads the channel's own state rather than the closed flag, so it is true both before the
		// first connection and during a reconnect.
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

	/**
	 * 服务器连接检测
	 * <li>检查服务器是否连接断开，如果是断开，重新连接服务器
	 */
	static class AutoConnectChecker implements Runnable {

		NettyClient client;

		public AutoConnectChecker(NettyClient client) {
			this.client = client;
		}

		@Override
		public void run() {
			// Loops until autoConnect is found false after a 5-second sleep; exceptions are
			// printed and the loop continues.
			while (true) {
				try {
					Thread.sleep(5000);
					if (!client.autoConnect) {
						break;
					}
					if (client.connecting) {
						continue;
					}

					// Clearing the flag before start means a failed attempt sets it again, so the
					// next pass retries.
					if (client.closed) {
						client.closed = false;
						System.out.println("服务器连接断开，重新连接服务器。");
						client.start();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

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
