/*
 * Holds one piece of a message and writes or reads it in a fixed layout: 8-byte timeSeq, 4-byte
 * segmentTotal, 4-byte segment index, 4-byte data length, then the data.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;

public class DropableMessageSegment {
	public long timeSeq;
	public int segmentTotal;
	public int segment;
	public byte[] data;
	/**
	 * Set by the sender when a receipt for this segment arrives; doSend skips such segments.
	 */
	public boolean received = false;
	
	public void encode(ByteBuf buf) {
		buf.writeLong(timeSeq);
		buf.writeInt(segmentTotal);
		buf.writeInt(segment);
		buf.writeInt(data.length);
		buf.writeBytes(data);
	}
	
	public void decode(ByteBuf buf) {
		timeSeq = buf.readLong();
		segmentTotal = buf.readInt();
		segment = buf.readInt();
		int length = buf.readInt();
		// The length is checked before allocation, so a bad value cannot ask for more bytes than
		// remain.
		if(length < 0 || length > buf.readableBytes())
			throw new IndexOutOfBoundsException("length=" + length + ", readable=" + buf.readableBytes());
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		data = bytes;
	}
}
