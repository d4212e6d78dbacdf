package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.Session;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Session of one Netty channel: messages are written on the channel, attributes live as long
 * as the session.
 */
public class NettySession implements Session {

	private Channel channel;
	private Map<String, Object> attributes = new ConcurrentHashMap<>();

	public NettySession(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}

	@Override
	public void sendMessage(Message message) {
		channel.writeAndFlush(message);
	}

	@Override
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public boolean isClosed() {
		return !channel.isActive();
	}

}
