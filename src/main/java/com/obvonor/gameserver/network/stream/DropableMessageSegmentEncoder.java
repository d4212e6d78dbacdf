package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class DropableMessageSegmentEncoder extends MessageToMessageEncoder<DropableMessageSegment> {

	@Override
	protected void encode(ChannelHandlerContext ctx, DropableMessageSegment msg, List<Object> buf) throws Exception {
		ByteBuf buf2 = Unpooled.buffer();
		buf2.writeLong(msg.timeSeq);
		buf2.writeInt(msg.segmentTotal);
		buf2.writeInt(msg.segment);
		buf2.writeInt(msg.data.length);
		buf2.writeBytes(msg.data);
		buf.add(buf2);
	}

}
