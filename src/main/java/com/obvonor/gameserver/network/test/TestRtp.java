/*
 * Turns H.264 packages from an H264TcpReceiver into RTP packets with RtspPacketEncode and
 * multicasts them to a fixed group on port 7000. start runs run on its own thread, which opens the
 * multicast socket, joins the group, and answers each datagram it receives by encoding the last
 * cached SPS and PPS again. h264PackageReceived caches those parameter sets and encodes every
 * package. The encoder calls back into h264ToRtpResponse, which sends through the same socket.
 * Most Network methods return fixed values.
 */
package com.obvonor.gameserver.network.test;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Network;
import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.network.netty.NettySession;
import com.obvonor.gameserver.network.stream.H264TcpReceiver;
import com.obvonor.gameserver.network.stream.H264TcpReceiverListener;
import com.obvonor.gameserver.rtp.RtspPacketEncode;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestRtp implements Runnable,Network,RtspPacketEncode.H264ToRtpListener,H264TcpReceiverListener
{

	private int port;
	private ChannelFuture f;
	private Map<Channel, NettySession> sessions;
	private RtspPacketEncode rtpEncoder = new RtspPacketEncode(this);
	/**
	 * Latest parameter sets, written on the receiver's callback thread and read by the multicast
	 * thread in run.
	 */
	byte[] sps;
	byte[] pps;

	/**
	 * Created in run; sendBytes relies on it being set before any package is encoded.
	 */
	MulticastSocket ds;
	SocketAddress remoteSocketAddress;
	InetAddress group = null;
	
	public TestRtp(int port)
	{
		this.sessions = new ConcurrentHashMap<Channel, NettySession>();
		this.port = port;
		try {
			// If the lookup fails, group stays null and the error is only printed.
			group = InetAddress.getByName("224.0.0.1");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	}

	public void close()
	{
		if( f != null)
		{
			f.channel().close();
		}
	}

	public int getSessionCount()
	{
		return this.sessions.size();
	}
	
	public void run()
	{
		try
		{
			ds = new MulticastSocket(port);
			// What this socket sends must not come back to it as a request.
			ds.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, false);
			ds.joinGroup(group);

			while (true)
			{
				// A new 2048-byte buffer for each datagram; its contents are ignored, and only its
				// arrival matters.
				DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
				ds.receive(dp);
				System.out.println("收到远方的RTP请求");
				// SPS is encoded before PPS, and each is skipped until a package of that type has
				// been cached.
				if( this.sps != null)
				{
					this.rtpEncoder.h264ToRtp(this.sps, this.sps.length);
				}
				
				if( this.pps != null)
				{
					this.rtpEncoder.h264ToRtp(this.pps, this.pps.length);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		 
		 
		
	}

	@Override
	public void sendMessage(Message message) throws IOException {
		// Writes to every active channel in the session map; inactive ones are skipped, not
		// removed.
		for(Channel ch : this.sessions.keySet())
		{
			if( ch.isActive()){
				ch.writeAndFlush(message);
			}
		}
	}

	public void sendBytes(byte[] data, int offset, int length) {
		// Every packet goes to the group on port 7000, whatever port the constructor got; a send
		// error is printed and that packet is dropped.
		DatagramPacket dp = new DatagramPacket(data, offset, length, group, 7000);
		try {
			ds.send(dp);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public long getLastActiveTime() {
		return 0;
	}

	@Override
	public void setLastActiveTime(long time) {

	}

	@Override
	public void sendHeartBeat() throws IOException {

	}

	@Override
	public long getLastSendTime()
	{
		return 0;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	public boolean isConnected()
	{
		if( this.f != null && this.f.isSuccess())
			return true;
		return false;
	}

	@Override
	public void start() {
		new Thread(this).start();
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setName(String name) {
		
	}

	public void onSessionClosed(Session session) {
		
	}

	@Override
	public void h264ToRtpResponse(byte[] out, int len) {
		sendBytes(out,0,len);
	}

	@Override
	public void h264PackageReceived(byte[] bytes, int offset, int length, long time) {
		// The low four bits of the byte at index 4 choose the case: 0x67 gives 7 and is cached as
		// SPS, while 0x68 gives 8 and is cached as PPS.
		int type = bytes[4] & 0x0f;
		if( type == 7)
		{
			// Copies length bytes starting at offset, replacing any earlier copy.
			this.sps = new byte[length];
			System.arraycopy(bytes, offset, this.sps, 0, length);
		}
		
		else if( type == 8)
		{
			this.pps = new byte[length];
			System.arraycopy(bytes, offset, this.pps, 0, length);
		}
		
		try {
			// Every package, parameter sets included, is encoded and sent; encoder exceptions are
			// printed and do not reach the receiver.
			this.rtpEncoder.h264ToRtp(bytes, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void audioPackageReceived(byte[] bytes, int offset, int length,long time) {
		
	}

	@Override
	public void config(int width, int height, int bitrate, byte orientation) {
		
	}
	
	public static void main(String[] args) {
		try {
			try {
				ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
				// The multicast thread is started before the receiver begins delivering packages.
				TestRtp redirector = new TestRtp(7000);
				redirector.start();

				H264TcpReceiver receiver = new H264TcpReceiver(System.getProperty("host", "192.168.1.120"), Integer.getInteger("port", 6000));
				receiver.setListener(redirector);
				receiver.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
