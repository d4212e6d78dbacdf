/*
 * Runs an H264TcpSender on port 7001 and floods it with zero-filled 1024-byte video and 87-byte
 * audio packages about every millisecond, after setting fixed config bytes once.
 */
package com.obvonor.gameserver.network.test;

import com.obvonor.gameserver.network.stream.H264TcpSender;

public class TestH264TcpSender {
	public static void main(String[] args)
	{
		try
		{
			H264TcpSender sender = new H264TcpSender(7001);
			sender.start();
			
			
			byte[] bs = new byte[7];
			bs[2] = 1;bs[3] = 1;bs[4] = 1;bs[5] = 1;bs[6] = 1;
			sender.setConfigData(bs, 0, 6);			
			
			int i = 0;
			while(true)
			{
				byte[] bytes = new byte[1024];
				sender.sendH264Data(bytes, 0, bytes.length);
				byte[] audioBytes = new byte[87];
				sender.sendAudioData(audioBytes, 0, audioBytes.length);
				i++;
				// i counts loop passes, so the 1280x720 config is resent on every 30th pass.
				if( i % 30 == 0)
				{
					sender.config(1280, 720, 468000, (byte)1);
				}

				Thread.sleep(1);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
