/*
 * Connects to a stream sender over TCP, decodes the frames it pushes through the initializer's
 * pipeline, and hands video, audio and config data to a listener. start() builds a one-thread
 * event loop, connects, and starts a thread on run(), which blocks until the channel closes, then
 * frees the loop and sets closed. The reconnect thread watches that flag and calls start() again
 * until close() clears autoReConnect. Requests to the sender are a type byte, some with a payload,
 * written to the current channel. With a proxy and a token, start() first speaks protobuf, then
 * switches the channel to the stream pipeline.
 */
package com.obvonor.gameserver.network.stream;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public class H264TcpReceiver implements Runnable{
	protected Channel channel;
	EventLoopGroup workerGroup;
	/**
	 * Read by the reconnect thread's loop; once false, that loop exits after its current
	 * one-second sleep.
	 */
	protected boolean autoReConnect = true;
	
	private String host;
	private int port;
	private H264TcpReceiverListener listener;
	
	private H264TcpReceiverAutoConnector autoConnector;
	/**
	 * Set by a failed start() or when run() sees the channel close, and cleared at the top of
	 * start(); true is the reconnect thread's cue to call start().
	 */
	private boolean closed = false;
	
	protected String token;
	protected boolean useProxy;
	
	public H264TcpReceiver(String host, int port){
		this.host = host;
		this.port = port;
		// autoConnector is always null here, so every receiver starts its own reconnect thread.
		// The thread does nothing until a started connection has closed or a start() has failed,
		// so the first start() is up to the caller.
		if(autoConnector == null){
			autoConnector = new H264TcpReceiverAutoConnector(this);
			new Thread(autoConnector,"自动重连h264").start();
		}
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Clearing autoReConnect first means the reconnect thread starts no new connection once run()
	 * marks this receiver closed.
	 */
	public void close(){
		autoReConnect = false;
		if(channel != null){
			channel.close();
		}
	}
	
	protected void setChannel(Channel channel) {
		this.channel = channel;
	}

	public void run() {
        try {
			channel.closeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			workerGroup.shutdownGracefully();
			closed = true;
		}
	}
	
	public void clientReceived(Channel channel, long time) {
	}
	
	public boolean isClosed(){
		return closed;
	}
	
	
	public boolean isConnected() {
		if(channel != null && channel.isActive()){
			return true;
		}
		return false;
	}
	
	/**
	 * Needs a channel from an earlier start(); the frame encoder adds the 4-byte length before
	 * this one-byte request.
	 */
	public void askConfigData(){
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(H264TcpConstants.TYPE_ASKCONFIG);
		channel.writeAndFlush(buf);
	}
	
	public void sendToken() {
		if (token != null) {
			ByteBuf buf = Unpooled.buffer();
			buf.writeByte(H264TcpConstants.TYPE_TOKEN);
			// The token goes out as its platform-default-charset bytes after a 2-byte length, e.g.
			// a 5-byte token is the type byte, 0x0005, then those 5 bytes; a null token sends
			// nothing.
			byte[] bytes = token.getBytes();
			buf.writeShort(bytes.length);
			buf.writeBytes(bytes);
			channel.writeAndFlush(buf);
		}
	}

	public void askReset(){
		ByteBuf resetBuf = Unpooled.buffer();
		resetBuf.writeByte(H264TcpConstants.TYPE_ASKRESET);
		channel.writeAndFlush(resetBuf);
	}
	
	public void pause(){
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(H264TcpConstants.TYPE_PAUSE);
		channel.writeAndFlush(buf);
	}
	
	public void resume(){
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(H264TcpConstants.TYPE_RESUME);
		channel.writeAndFlush(buf);
	}    
	
	/**
	 * Each attempt gets a fresh one-thread event loop. A connect failure or the 10 s timeout is
	 * thrown out of this method, and the reconnect thread tries again a second later.
	 */
	public void start(){
		closed = false;
		workerGroup = new NioEventLoopGroup(1);
        Bootstrap b = new Bootstrap();
        b.group(workerGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.SO_RCVBUF, 4 * 1024 * 1024)
        .option(ChannelOption.TCP_NODELAY, true)
        .option(ChannelOption.SO_KEEPALIVE, true);
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10 * 1000); 
        b.handler(new H264TcpReceiverInitialzer(this));
        try {
			b.connect(host, port).sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Frees this attempt's event loop, and marks the receiver closed so it is retried.
			workerGroup.shutdownGracefully();
			closed = true;
			throw e;
		}
        new Thread(this).start();

		// In proxy mode the initializer set up the protobuf pipeline, so this connect message goes
		// through it.
		if (useProxy && token != null) {
			Messages.App_ProxyConnect.Builder ap = Messages.App_ProxyConnect.newBuilder();
			ap.setToken(token);
			channel.writeAndFlush(ap.build());
			
			try {
				// Leaves 100 ms for the queued connect message to pass the protobuf handlers
				// before they are removed below.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			ChannelPipeline p = channel.pipeline();
			// Removes the first seven handlers, which have to be the ones the proxy set-up put in,
			// so the stream handlers added next see raw frames.
			for (int i = 0; i < 7; i++) {
				p.removeFirst();
			}
			H264TcpReceiverInitialzer.initNormalChannel(channel, this);
			
			Messages.App_ProxyReady.Builder apr = Messages.App_ProxyReady.newBuilder();
			Message msg = apr.build();
			// App_ProxyReady is framed by hand: one byte with the length of the class's simple
			// name, the name bytes, then the protobuf body; for "App_ProxyReady" that is 14, then
			// 14 name bytes, and the frame encoder adds the outer 4-byte length.
			ByteBuf actionBuf = Unpooled.buffer();
			byte[] action = msg.getClass().getSimpleName().getBytes();
			actionBuf.writeByte(action.length);
			actionBuf.writeBytes(action);
			ByteBuf bodyBuf = Unpooled.wrappedBuffer(msg.toByteArray());
			channel.writeAndFlush(Unpooled.wrappedBuffer(actionBuf, bodyBuf));
		}
	}

	public void onSessionClosed(Session session) {
	}

	
	public void setListener(H264TcpReceiverListener listener) {
		this.listener = listener;
	}

	/**
	 * Called on the event loop by the handler; the array may be the frame buffer's own, freed once
	 * this returns, so a listener that keeps data must copy the range.
	 */
	public void h264PackageReceived(byte[] bytes, int offset, int length,long time) {
		if(listener != null){
			listener.h264PackageReceived(bytes, offset, length,time);
		}
	}

	public void audioPackageReceived(byte[] bytes, int offset, int length,long time) {      
		if(listener != null){
			listener.audioPackageReceived(bytes, offset, length,time);
		}
	} 
	
	public void config(int width,int height,int bitrate,byte orientation){
		if(listener != null){
			listener.config(width, height,bitrate,orientation);
		}
	}
	
	/**
	 * The frame is the type byte followed by both limits as 4-byte ints.
	 */
	public void setSkipConfig(int maxBufferPackage,int maxBufferPackageForResend){
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(H264TcpConstants.TYPE_SKIP_CONFIG);//发送跳帧策略
		buf.writeInt(maxBufferPackage);
		buf.writeInt(maxBufferPackageForResend);
		channel.writeAndFlush(buf);
	}
}
