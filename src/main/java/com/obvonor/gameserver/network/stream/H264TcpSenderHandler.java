package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Logger;

public class H264TcpSenderHandler extends ChannelInboundHandlerAdapter {
    private static Logger logger = Logger.getLogger(H264TcpSenderHandler.class.getName());

    H264TcpSender sender;

    public H264TcpSenderHandler(H264TcpSender sender) {
        this.sender = sender;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;

        byte type = buf.readByte();
        switch (type) {
            case 5: {
                long time = buf.readLong();
                sender.clientReceived(ctx.channel(), time);
                break;
            }
            case 3: {
                long time = buf.readLong();
                sender.clientReceived(ctx.channel(), time);
                break;
            }
            case 7: {
                sender.reset(ctx.channel());
                break;
            }
            case 8: {
                sender.askReset(ctx.channel());
                break;
            }
            case 9: {
                sender.pause(ctx.channel());
                break;
            }
            case 10: {
                sender.resume(ctx.channel());
                break;
            }
            case 11: {
                sender.sendConfigData(ctx.channel());
                break;
            }
            case 6: {
                sender.clientSkipConfig(ctx.channel(), buf.readInt(), buf.readInt());
                break;
            }
        }
        buf.release();
    }
}
