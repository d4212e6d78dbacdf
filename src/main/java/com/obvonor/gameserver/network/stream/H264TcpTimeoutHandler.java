/*
 * Acts on Netty idle-state events. A channel that has received nothing for the reader idle time is
 * closed. A channel that has written nothing for the writer idle time gets a heartbeat, so a quiet
 * but live link still carries traffic.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.logging.Logger;

public class H264TcpTimeoutHandler extends ChannelDuplexHandler {
    private final static Logger logger = Logger.getLogger(H264TcpTimeoutHandler.class.getName());
    boolean isClient = false;

    public H264TcpTimeoutHandler(boolean isClient) {
        this.isClient = isClient;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                logger.info("接收空闲，关闭网络。");
                ctx.close();
            } else if (e.state() == IdleState.WRITER_IDLE) {
                // The heartbeat is five bytes: the type code followed by an int zero. Client and
                // server send the same bytes.
                ByteBuf buf = Unpooled.buffer();
                buf.writeByte(H264TcpConstants.TYPE_HEARTBEAT);
                buf.writeInt(0);
                if (isClient) {
                    ctx.writeAndFlush(buf);
                } else {
                    ctx.writeAndFlush(buf);
                }
            }
        }
    }
}
