/*
 * Reads each frame, already stripped of its length prefix, by its first type byte: config frames
 * go to the receiver's config(), video and audio frames are delivered with their timestamps and
 * acknowledged, and reset requests are echoed. Other type bytes are ignored, and every frame is
 * released when done.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Logger;

public class H264TcpReceiverHandler extends ChannelInboundHandlerAdapter {
	private static Logger logger = Logger.getLogger(H264TcpReceiverHandler.class.getName());

	H264TcpReceiver receiver;

	public H264TcpReceiverHandler(H264TcpReceiver receiver) {
		this.receiver = receiver;
	}

	public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf buf = (ByteBuf) msg;
		try {
			byte type = buf.readByte();
			switch (type) {
			case H264TcpConstants.TYPE_CONFIG:// 配置信息
				int width = buf.readInt();
				int height = buf.readInt();
				int bitrate = buf.readInt();
				byte orientation = buf.readByte();
				receiver.config(width, height, bitrate, orientation);
				break;
			case H264TcpConstants.TYPE_VIDEO:// 视频数据
				long time = System.currentTimeMillis();
				try {
					// The timestamp defaults to the local clock, so the acknowledgement below
					// still has a value if this read fails.
					time = buf.readLong();
					byte[] bytes = null;
					int offset = 0;
					int length = buf.readableBytes();
					if (buf.hasArray()) {
						bytes = buf.array();
						// The payload starts 9 bytes into the frame, after the type byte and the
						// 8-byte timestamp; with arrayOffset 0 that is index 9, and length is what
						// remains readable. This array is the frame's own and is released after
						// the listener returns.
						offset = buf.arrayOffset() + 9;
					} else {
						bytes = new byte[length];
						buf.readBytes(bytes);
					}
					receiver.h264PackageReceived(bytes, offset, length, time);
				} finally {
					// 通知服务器端已经收到数据
					ByteBuf respBuf = Unpooled.buffer();
					// Sent from finally, so the sender gets an acknowledgement with the frame's
					// timestamp even when reading or the listener throws.
					respBuf.writeByte(H264TcpConstants.TYPE_VIDEO_BACK);
					respBuf.writeLong(time);
					ctx.channel().writeAndFlush(respBuf);
				}

				break;
			case H264TcpConstants.TYPE_AUDIO:// 音频数据
				long audioTime = System.currentTimeMillis();
				try {
					audioTime = buf.readLong();
					byte[] bytes = null;
					int length = buf.readableBytes();
					int offset = 0;
					if (buf.hasArray()) {
						bytes = buf.array();
						offset = buf.arrayOffset() + 9;
					} else {
						bytes = new byte[length];
						buf.readBytes(bytes);
					}
					receiver.audioPackageReceived(bytes, offset, length, audioTime);
				} finally {
					// 通知服务器端已经收到数据
					ByteBuf respBuf = Unpooled.buffer();
					respBuf.writeByte(H264TcpConstants.TYPE_AUDIO_BACK);
					respBuf.writeLong(audioTime);
					ctx.channel().writeAndFlush(respBuf);
				}

				break;
			case H264TcpConstants.TYPE_RESET:// 通知发送端重置状态
				ByteBuf resetBuf = Unpooled.buffer();
				// Echoes TYPE_RESET back with no payload.
				resetBuf.writeByte(H264TcpConstants.TYPE_RESET);
				ctx.channel().writeAndFlush(resetBuf);
				break;
			}
		} finally {
			buf.release();
		}
	}
}
