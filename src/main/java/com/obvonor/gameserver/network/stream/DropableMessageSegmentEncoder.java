/*
 * Netty encoder that writes a DropableMessageSegment into a new buffer in the 20-byte header and
 * data layout that the decoder reads.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class DropableMessageSegmentEncoder extends MessageToMessageEncoder<DropableMessageSegment> {

	@Override
	protected void encode(ChannelHandlerContext ctx, DropableMessageSegment msg, List<Object> out) throws Exception {
		// Unpooled.buffer grows as needed, so any data length fits.
		ByteBuf buf = Unpooled.buffer();
		buf.writeLong(msg.timeSeq);
		buf.writeInt(msg.segmentTotal);
		buf.writeInt(msg.segment);
		buf.writeInt(msg.data.length);
		buf.writeBytes(msg.data);
		out.add(buf);
	}

}
