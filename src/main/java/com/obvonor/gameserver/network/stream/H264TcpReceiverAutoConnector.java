/*
 * Checks once a second and calls start() on the receiver when it is closed, until its
 * autoReConnect is cleared.
 */
package com.obvonor.gameserver.network.stream;

public class H264TcpReceiverAutoConnector implements Runnable{
	H264TcpReceiver receiver;
	public H264TcpReceiverAutoConnector(H264TcpReceiver receiver){
		this.receiver = receiver;
	}

	public void run() {
		while(receiver.autoReConnect){
			try{
				Thread.sleep(1000);
				if(receiver.isClosed() && receiver.autoReConnect){
					receiver.start();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
