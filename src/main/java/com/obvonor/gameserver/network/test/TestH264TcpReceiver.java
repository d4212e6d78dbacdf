/*
 * Connects an H264TcpReceiver directly, without a proxy, and measures how fast data arrives. The
 * first video package prints its size, time and whether it starts with codec configuration. Every
 * later video or audio length goes into a shared counter that printLog turns into a rate.
 * setSkipConfig is called only after start.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.stream.H264TcpReceiver;
import com.obvonor.gameserver.network.stream.H264TcpReceiverListener;
import com.obvonor.gameserver.network.stream.H264Utils;

public class TestH264TcpReceiver {
	
	static boolean first = true;
	static long data = 0;
	static long time = 0;
	
	/**
	 * With time starting at 0 the first call always prints and resets; for example 31,457,280
	 * bytes over 3000 ms gives 1000*31457280/1024/1024/3000 = 10 MB per second.
	 */
	public static void printLog(long length)
	{
		data += length;
		long diff = System.currentTimeMillis() - time;
		if( diff > 3 * 1000)
		{
			System.out.println("接受速度："+(1000*data / 1024 / 1024 / diff)+"MB/秒");
			data = 0;
			time = System.currentTimeMillis();
		}
	}

	public static void main(String[] args)
	{
		try
		{
			H264TcpReceiver r = new H264TcpReceiver(System.getProperty("host", "192.168.1.118"),7001);
			r.setListener(new H264TcpReceiverListener()
			{

				@Override
				public void h264PackageReceived(byte[] bytes, int offset, int length, long time) 
				{
					if( first)
					{
						System.out.println("收到H264包长度："+(length - offset)+",时间："+time+", byesSize:"+bytes.length);
						System.out.println(H264Utils.isCodecConfig(bytes, offset));
						first = false;
					}
					printLog(length);
				}

				@Override
				public void config(int width, int height, int bitrate,byte orientation) {
					
				}

				@Override
				public void audioPackageReceived(byte[] bytes, int offset, int length, long time) {
					printLog(length);
					
				}
				
			});
			r.setUseProxy(false);
			r.setToken("host=localhost&port=7001");
			
			r.start();
			
			r.setSkipConfig(20,5);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
