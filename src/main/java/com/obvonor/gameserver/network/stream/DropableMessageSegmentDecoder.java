/*
 * Netty decoder that turns one inbound buffer into a DropableMessageSegment, using the same
 * 20-byte header and data layout as DropableMessageSegment.decode.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.logging.Logger;

public class DropableMessageSegmentDecoder extends MessageToMessageDecoder<ByteBuf> {
	private final static Logger logger = Logger.getLogger(DropableMessageSegmentDecoder.class.getName());

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> list) throws Exception {
		DropableMessageSegment segment = new DropableMessageSegment();
		segment.timeSeq = msg.readLong();
		segment.segmentTotal = msg.readInt();
		segment.segment = msg.readInt();
		int length = msg.readInt();
		// A negative length, or one past the remaining bytes, is rejected before the array is
		// allocated. A buffer shorter than the header already fails in the reads above.
		if(length < 0 || length > msg.readableBytes())
			throw new IndexOutOfBoundsException("length=" + length + ", readable=" + msg.readableBytes());
		// Copied into a fresh array because MessageToMessageDecoder releases the input buffer
		// after decode returns.
		byte[] bytes = new byte[length];
		msg.readBytes(bytes);
		segment.data = bytes;
		list.add(segment);
	}

}
