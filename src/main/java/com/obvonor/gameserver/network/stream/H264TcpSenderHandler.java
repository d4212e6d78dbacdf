/*
 * Reads control messages that a stream client sends back over TCP and turns each into a call on
 * the H264TcpSender given at construction, passing the channel so the sender knows which client
 * spoke. Every message starts with a one-byte type code. Acknowledgements carry a long time value,
 * a skip-config message carries two ints, and the other types carry nothing more.
 */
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

        // Unknown type codes match no case and are ignored, but the buffer is still released
        // below.
        byte type = buf.readByte();
        switch (type) {
            case H264TcpConstants.TYPE_AUDIO_BACK: {
                long time = buf.readLong();
                sender.clientReceived(ctx.channel(), time);
                break;
            }
            case H264TcpConstants.TYPE_VIDEO_BACK: {
                long time = buf.readLong();
                sender.clientReceived(ctx.channel(), time);
                break;
            }
            case H264TcpConstants.TYPE_RESET: {
                sender.reset(ctx.channel());
                break;
            }
            case H264TcpConstants.TYPE_ASKRESET: {
                sender.askReset(ctx.channel());
                break;
            }
            case H264TcpConstants.TYPE_PAUSE: {
                sender.pause(ctx.channel());
                break;
            }
            case H264TcpConstants.TYPE_RESUME: {
                sender.resume(ctx.channel());
                break;
            }
            case H264TcpConstants.TYPE_ASKCONFIG: {
                sender.sendConfigData(ctx.channel());
                break;
            }
            case H264TcpConstants.TYPE_SKIP_CONFIG: {
                // Java evaluates arguments left to right, so the first int on the wire is passed
                // before the second.
                sender.clientSkipConfig(ctx.channel(), buf.readInt(), buf.readInt());
                break;
            }
        }
        // The plain adapter this class extends does not free messages, so the buffer is released
        // here after dispatch.
        buf.release();
    }
}
