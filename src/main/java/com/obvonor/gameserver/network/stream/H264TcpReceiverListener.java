package com.obvonor.gameserver.network.stream;

/**
 * Gets config and timestamped audio and video byte ranges, which may point into a buffer freed
 * after the call.
 */
public interface H264TcpReceiverListener {
	public void h264PackageReceived(byte[] bytes, int offset, int length, long time);
	public void audioPackageReceived(byte[] bytes,int offset, int length, long time);
	public void config(int width, int height,int bitrate,byte orientation);
}
