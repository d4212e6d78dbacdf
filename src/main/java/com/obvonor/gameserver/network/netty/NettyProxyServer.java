package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.network.Session;
import com.obvonor.gameserver.network.coder.CoderUtils;
import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.protocols.Messages;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.flow.FlowControlHandler;

import java.util.Map;

/**
 * A NettyServer that relays each client to the target that its App_ProxyConnect token names
 * (host=H&port=P). The target is connected on App_ProxyReady; from then on the bytes go unchanged
 * both ways, and either side closing closes the other.
 */
public class NettyProxyServer extends NettyServer {

	private static final String TOKEN = "proxyToken";

	/** The protobuf handlers that the client's pipeline drops once it is relayed. */
	private static final String[] PROTOBUF_HANDLERS = { "idleStateHandler", "protobufDecoder", "messageHandler",
			"frameEncoder", "protobufEncoder", "idleHandler" };

	static {
		HandlerManager.regist(NettyProxyServer.class);
	}

	public NettyProxyServer(int port) {
		super(port);
	}

	@Handler(reqType = Messages.App_ProxyConnect.class)
	public static void handleProxyConnect(Messages.App_ProxyConnect connect, Session session) {
		session.setAttribute(TOKEN, connect.getToken());
	}

	@Handler(reqType = Messages.App_ProxyReady.class)
	public static void handleProxyReady(Messages.App_ProxyReady ready, Session session) {
		Channel source = ((NettySession) session).getChannel();
		Map<String, String> target = CoderUtils.parseParams((String) session.getAttribute(TOKEN));
		NettyProxy proxy = new NettyProxy(target.get("host"), Integer.parseInt(target.get("port")), source);
		proxy.start();

		// What the client sent after App_ProxyReady waits, undecoded, until the target is connected.
		source.config().setAutoRead(false);
		ChannelPipeline pipeline = source.pipeline();
		pipeline.addLast(new NettyProxyHandler(proxy.channelFuture.channel()));
		pipeline.replace("frameDecoder", "flowControl", new FlowControlHandler());
		for (String name : PROTOBUF_HANDLERS) {
			pipeline.remove(name);
		}
		proxy.channelFuture.addListener(f -> {
			// A failed connect closes the client through NettyProxy.
			if (f.isSuccess()) {
				pipeline.remove("flowControl");
				source.config().setAutoRead(true);
			}
		});
		source.closeFuture().addListener(f -> proxy.close());
	}
}
