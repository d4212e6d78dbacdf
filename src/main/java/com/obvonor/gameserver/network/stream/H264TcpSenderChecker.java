/*
 * Calls the sender's check() every two seconds until its server channel has closed.
 */
package com.obvonor.gameserver.network.stream;

public class H264TcpSenderChecker implements Runnable{
	H264TcpSender sender;
	public H264TcpSenderChecker(H264TcpSender sender){
		this.sender = sender;
	}

	@Override
	public void run() {
		while (!sender.isClosed()) {
			sender.check();
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}

}
