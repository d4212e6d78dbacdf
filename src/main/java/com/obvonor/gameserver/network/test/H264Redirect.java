/*
 * Relays each H.264 package delivered by an H264TcpReceiver onto a separate outgoing Netty TCP
 * connection, and prints a throughput line about every five seconds. start must finish before
 * packages arrive: it connects, keeps the channel through initChannel, and starts a thread whose
 * run waits for that connection to close and then shuts the event loop group down. The listener
 * callback writes on the stored channel and updates the rate counters. main creates the relay,
 * then a receiver whose listener is the relay.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.stream.H264TcpReceiver;
import com.obvonor.gameserver.network.stream.H264TcpReceiverListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ResourceLeakDetector;

public class H264Redirect extends ChannelInitializer<SocketChannel> implements Runnable, H264TcpReceiverListener{
	
	String host;
	int port;
	protected Channel channel;
	private ChannelFuture channelFuture;
	EventLoopGroup workerGroup;
	
	long receivedCount = 0;
	/**
	 * Because logTime starts at 0, the first callback always sees a gap above five seconds, so it
	 * logs once and resets the counters.
	 */
	long logTime = 0;
	int frameCount = 0;
	
	public H264Redirect(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		try
		{
			// Blocks this thread until the outgoing connection closes; the finally then releases
			// the event loop threads.
			channelFuture.channel().closeFuture().sync();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			workerGroup.shutdownGracefully();
		}
		
	}

	public void start()
	{		
		// A single event loop thread serves the one outgoing connection.
		workerGroup = new NioEventLoopGroup(1);

		try {
			Bootstrap b = new Bootstrap();
			b.group(workerGroup);
			b.channel(NioSocketChannel.class);
			b.option(ChannelOption.SO_KEEPALIVE, true);
			b.option(ChannelOption.SO_RCVBUF, 2408 * 1024);
			b.handler(this);

			// sync blocks until the connect succeeds or throws; on failure the catch shuts the
			// group down, no thread is started and channel stays unset.
			channelFuture = b.connect(this.host, this.port).sync();
			new Thread(this).start();

		} catch (Exception e) {
			e.printStackTrace();
			workerGroup.shutdownGracefully();

		}
	}

	/**
	 * Adds no handlers to the pipeline; it only keeps the channel so h264PackageReceived can write
	 * to it.
	 */
	public void initChannel(SocketChannel ch) throws Exception
	{
		channel = ch;
		
		
	}

	@Override
	public void h264PackageReceived(final byte[] bytes, int offset, int length, long time) {
		// Copies all of bytes into a new heap buffer, which writeAndFlush releases once written.
		ByteBuf buf = Unpooled.buffer();
		buf.writeBytes(bytes);
		channel.writeAndFlush(buf);
		
		receivedCount += bytes.length;
		frameCount ++;
		long diffTime = System.currentTimeMillis() - logTime;
		if( diffTime > 5*1000)
		{
			// Multiplying by 1000 first keeps integer precision: 10,240,000 bytes over 5000 ms
			// gives 1000*10240000/1024/5000 = 2000 KB per second.
			long speed = 1000 * receivedCount / 1024  / (diffTime);
			long fspeed = 1000 * frameCount / (diffTime);
			System.out.println("接受速度："+speed+"KB/秒, 帧率:"+fspeed+"帧/秒");
			logTime = System.currentTimeMillis();
			receivedCount = 0;
			frameCount = 0;
		}
	}

	@Override
	public void config(int width, int height, int bitrate, byte orientation) {
		
	}

	@Override
	public void audioPackageReceived(byte[] bytes, int offset, int length, long time) {
		
	}
	
	public static void main(String[] args)
	{
		try
		{
			ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
			H264Redirect redirector = new H264Redirect("localhost",49158);
			redirector.start();
			
			// The source host, port and token can be overridden with -Dhost, -Dport and -Dtoken.
			H264TcpReceiver receiver = new H264TcpReceiver(System.getProperty("host", "192.168.13.219"),Integer.getInteger("port", 122));
			receiver.setUseProxy(true);
			receiver.setToken(System.getProperty("token", "host=192.168.1.127&port=6000"));
			receiver.setListener(redirector);
			receiver.start();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
