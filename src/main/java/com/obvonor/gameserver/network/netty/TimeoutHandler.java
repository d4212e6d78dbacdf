/*
 * Reacts to idle-state events: when nothing has been read for the configured time it closes the
 * channel, and when nothing has been written it sends a HeartBeat stamped with the current time.
 * The events come from an IdleStateHandler in the pipeline.
 */
package com.obvonor.gameserver.network.netty;

import com.obvonor.gameserver.protocols.Messages;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.logging.Logger;

public class TimeoutHandler extends ChannelDuplexHandler {
    private static final Logger logger = Logger.getLogger(TimeoutHandler.class.getName());
    boolean isClient = false;

    public TimeoutHandler(boolean isClient) {
        this.isClient = isClient;
    }

    /**
     * Events that are not IdleStateEvents are not forwarded to later handlers.
     */
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                logger.info("接收空闲，关闭网络。" + ctx.channel());
                ctx.close();
            } else if (e.state() == IdleState.WRITER_IDLE) {
                // The HeartBeat is written as a Message object, so an encoder such as
                // ProtobufEncoder must be in the outbound path; CLOSE_ON_FAILURE closes the
                // channel if the write fails.
                Messages.HeartBeat.Builder builder = Messages.HeartBeat.newBuilder();
                builder.setTime(System.currentTimeMillis());
                if (isClient) {
                    ctx.channel().writeAndFlush(builder.build()).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                } else {
                    ctx.channel().writeAndFlush(builder.build()).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
            }
        }
    }
}
