/*
 * Contract for one named connection endpoint: start and close its link, report whether it is
 * connected, send protobuf messages, and expose heartbeat sending with activity and send
 * timestamps.
 */
package com.obvonor.gameserver.network;

import com.google.protobuf.Message;

import java.io.IOException;

public interface Network {

	public void close();

	public boolean isClosed();

	public String getName();

	public void setName(String name);

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void sendMessage(Message message) throws IOException;

	public void start();

	public boolean isConnected();

	public long getLastActiveTime();

	public void setLastActiveTime(long lastActiveTime);

	public void sendHeartBeat() throws IOException;

	public long getLastSendTime();

}
