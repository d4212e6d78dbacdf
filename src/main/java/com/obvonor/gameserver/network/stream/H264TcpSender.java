/*
 * Serves a stream to any number of TCP receivers: each accepted channel gets an H264TcpSession,
 * kept in a concurrent map until the channel unregisters. Video, audio and config pushed in by the
 * caller go to every session, and the latest config, SPS, PPS or codec config is cached so a new
 * session gets it before stream data. start() runs the server on one thread and a checker on
 * another, which calls check() every two seconds to report the highest session skip rate. Requests
 * from receivers arrive through the channel-keyed methods near the end.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class H264TcpSender implements Runnable {
	private static Logger logger = Logger.getLogger(H264TcpSender.class.getName());

	private int port;
	private ChannelFuture f;
	int width, height;
	byte orientation;
	int bitrate;
	byte[] codecConfigData;
	byte[] sps;
	byte[] pps;
	H264TcpSenderListener listener;

	boolean isAudio = false;
	/**
	 * Defaults copied into each session by initSession; changing them affects only later sessions,
	 * while clientSkipConfig changes a single session.
	 */
	int maxBufferPackage = 30;
	int maxBufferPackageForResend = 10;

	long sendTotal = 0;
	long sendCurrent = 0;
	/**
	 * sendTime starts at 0, so the first logged call already counts as more than 5 seconds since
	 * the last report and logs at once.
	 */
	long sendTime = 0;

	boolean log = true;

	public void setLog(boolean log) {
		this.log = log;
	}

	public void close() {
		if (f != null) {
			f.channel().close();
		}
	}

	/**
	 * Keyed by the child channel; filled by initSession and emptied when that channel unregisters.
	 */
	Map<SocketChannel, H264TcpSession> sessions = new ConcurrentHashMap<SocketChannel, H264TcpSession>();

	public H264TcpSender(int port) {
		this.port = port;
	}

	public int getSessionCount() {
		return sessions.size();
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public void start() {
		new Thread(this).start();
		new Thread(new H264TcpSenderChecker(this)).start();
	}

	public boolean isClosed() {
		// Before run() assigns f this is false, so the checker keeps polling while the server
		// starts.
		if (f == null) {
			return false;
		}
		return f.channel().closeFuture().isDone();
	}

	public void run() {
		H264TcpSender sender = this;
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)

					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) throws Exception {
							ChannelPipeline pipeline = ch.pipeline();
							// Drops the session when its channel unregisters and reports it; the
							// session passed on is null if initSession never stored one.
							pipeline.addLast(new ChannelInboundHandlerAdapter() {
								@Override
								public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
									super.channelUnregistered(ctx);
									Channel channel = ctx.channel();
									H264TcpSession session = sessions.get(channel);
									sessions.remove(channel);
									if (listener != null) {
										listener.onDisconnected(sender, session);
									}
								}
							});
							pipeline.addLast("idleStateHandler", new IdleStateHandler(15, 5, 0));
							// Same framing as the receiver: a 4-byte length prefix, stripped on
							// input and added on output, for frames up to 2097152 bytes.
							pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(2097152, 0, 4, 0, 4));
							pipeline.addLast("messageHandler", new H264TcpSenderHandler(sender));
							pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
							pipeline.addLast("timeoutHandler", new H264TcpTimeoutHandler(false));

							initSession(ch);
							logger.info("客户端连接了：" + ch);
						}
					}).option(ChannelOption.SO_BACKLOG, 1024).option(ChannelOption.SO_SNDBUF, 4 * 1024 * 1024)
					.childOption(ChannelOption.SO_KEEPALIVE, true).childOption(ChannelOption.TCP_NODELAY, true);

			// f is set before the bind completes, so a failed bind leaves isClosed() true.
			f = b.bind(port);
			f.sync();
			f.channel().closeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}

	/**
	 * Copies the given range, so later changes to the caller's array don't affect it; null clears
	 * the cached config.
	 */
	public void setConfigData(byte[] data, int offset, int length) {
		if (data == null) {
			codecConfigData = null;
		} else {
			codecConfigData = new byte[length];
			System.arraycopy(data, offset, codecConfigData, 0, length);
		}
	}

	public void sendH264Data(byte[] data, int offset, int length) {
		// The NAL type is read at data[4], just past a 4-byte start code at the array's start,
		// whatever offset is; 0x67 & 0x0F gives 7 and is cached as SPS, 0x68 gives 8 and is cached
		// as PPS.
		int type = data[4] & 0x0F;
		if (type == 7) {// sps
			sps = new byte[length];
			System.arraycopy(data, offset, sps, 0, length);
		} else if (type == 8) {// pps
			pps = new byte[length];
			System.arraycopy(data, offset, pps, 0, length);
		}
		// Keeps the first data array, by reference, as codec config if none was set;
		// sendConfigData uses it only for audio.
		if (codecConfigData == null) {
			codecConfigData = data;
		}

		log(data);

		// A failure for one session is logged and does not stop delivery to the rest.
		for (H264TcpSession session : sessions.values()) {
			try {
				session.sendH264Data(data, offset, length, H264TcpConstants.TYPE_VIDEO);
			} catch (Exception e) {
				logger.log(Level.INFO, "发送视频数据失败", e);
			}
		}
	}

	private void log(byte[] data) {
		if (log) {// 记录速度
			if (data != null) {
				sendCurrent += data.length;
				sendTotal += data.length;
				if (System.currentTimeMillis() - sendTime > 5000) {
					long time = System.currentTimeMillis() - sendTime;
					long total = sendTotal / 1024 / 1024;
					// Integer maths: 5242880 bytes over 5000 ms gives 1000 * 5242880 / 1024 / 5000
					// = 1024 KB/s, and the total is in whole MB.
					long currentSpeed = 1000 * sendCurrent / 1024 / time;
					logger.log(Level.INFO, (isAudio ? "音频" : "视频") + "发送速度：" + (currentSpeed) + "KB/秒, 总发送数据：" + (total)
							+ "MB/秒");

					sendTime = System.currentTimeMillis();
					sendCurrent = 0;
				}
			}
		}
	}

	public void sendAudioData(byte[] data, int offset, int length) {
		if (codecConfigData == null) {
			codecConfigData = data;
		}

		log(data);

		for (H264TcpSession session : sessions.values()) {
			try {
				session.sendH264Data(data, offset, length, H264TcpConstants.TYPE_AUDIO);
			} catch (Exception e) {
				logger.log(Level.INFO, "发送音频数据失败", e);
			}
		}
	}

	public void config(int width, int height, int bitrate, byte orientation) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.orientation = orientation;

		// Sessions accepted later get these values from initSession once width is non-zero.
		for (H264TcpSession session : sessions.values()) {
			try {
				sendConfig(session);
			} catch (Exception e) {
				logger.log(Level.INFO, "发送数据失败", e);
			}
		}
	}

	/**
	 * Config, then SPS/PPS or codec config, go out before the session enters the map, so stream
	 * data from the send methods reaches it only afterwards.
	 */
	public void initSession(SocketChannel channel) {
		H264TcpSession session = new H264TcpSession(this, channel);
		session.setMaxBufferPackage(maxBufferPackage);
		session.setMaxBufferPackageForResend(maxBufferPackageForResend);
		if (width != 0) {
			sendConfig(session);
		}
		sendConfigData(session);
		sessions.put(channel, session);
		if (listener != null) {
			listener.onConnected(this, session);
		}
	}

	public void sendConfigData(Channel channel) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			sendConfigData(session);
		}
	}

	/**
	 * Audio sends the cached codec config; video sends SPS then PPS, skipping whichever is not yet
	 * known.
	 */
	public void sendConfigData(H264TcpSession session) {
		if (isAudio) {
			if (codecConfigData != null) {
				session.sendH264Data(codecConfigData, 0, codecConfigData.length, H264TcpConstants.TYPE_AUDIO);
			}
		} else {
			if (sps != null) {
				session.sendH264Data(sps, 0, sps.length, H264TcpConstants.TYPE_VIDEO);
			}
			if (pps != null) {
				session.sendH264Data(pps, 0, pps.length, H264TcpConstants.TYPE_VIDEO);
			}
		}
	}

	public void check() {
		int skipRate = 0;
		// The worst session sets the reported rate; with no sessions it is 0, and the listener is
		// called either way.
		for (H264TcpSession session : sessions.values()) {
			int sp = session.getSkipRate();
			if (sp > skipRate) {
				skipRate = sp;
			}
		}
		if (listener != null) {
			listener.onSkip(this, skipRate);
		}
	}

	private void sendConfig(H264TcpSession session) {
		// 14 bytes: type, then width, height and bitrate as 4-byte ints, then orientation; the
		// receiver handler reads them in this order.
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(H264TcpConstants.TYPE_CONFIG);// 配置信息
		buf.writeInt(width);
		buf.writeInt(height);
		buf.writeInt(bitrate);
		buf.writeByte(orientation);
		session.send(buf);
	}

	/**
	 * This and the channel-keyed methods below ignore channels that have no session.
	 */
	public void clientReceived(Channel channel, long time) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.packageReceived();
		}
	}

	public void clientSkipConfig(Channel channel, int maxBufferPackage, int maxBufferPackageForResend) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.setMaxBufferPackage(maxBufferPackage);
			session.setMaxBufferPackageForResend(maxBufferPackageForResend);
		}
	}

	public void reset(Channel channel) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.reset();
		}
	}

	public void askReset(Channel channel) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.askReset();
		}
	}

	/**
	 * The listener hears of the pause only when the channel has a session.
	 */
	public void pause(Channel channel) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.pause();
			if (listener != null) {
				listener.onPause(this, session);
			}
		}
	}

	public void resume(Channel channel) {
		H264TcpSession session = sessions.get(channel);
		if (session != null) {
			session.resume();
			if (listener != null) {
				listener.onResume(this, session);
			}
		}
	}

	public void setListener(H264TcpSenderListener listener) {
		this.listener = listener;
	}

	public int getMaxBufferPackage() {
		return maxBufferPackage;
	}

	public void setMaxBufferPackage(int maxBufferPackage) {
		this.maxBufferPackage = maxBufferPackage;
	}

	public int getMaxBufferPackageForResend() {
		return maxBufferPackageForResend;
	}

	public void setMaxBufferPackageForResend(int maxBufferPackageForResend) {
		this.maxBufferPackageForResend = maxBufferPackageForResend;
	}
}
