/*
 * Writes each outgoing protobuf Message as one length byte, the bytes of its class's simple name,
 * then the serialized body, the layout ProtobufDecoder reads back.
 */
package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class ProtobufEncoder extends MessageToMessageEncoder<Message> {
    public ProtobufEncoder() {
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
        ByteBuf actionBuf = Unpooled.buffer();
        // For Messages.HeartBeat the simple name is HeartBeat, so the frame starts with the byte 9
        // followed by those 9 bytes.
        byte[] action = msg.getClass().getSimpleName().getBytes();
        actionBuf.writeByte(action.length);
        actionBuf.writeBytes(action);
        ByteBuf bodyBuf = Unpooled.wrappedBuffer(msg.toByteArray());
        out.add(Unpooled.wrappedBuffer(actionBuf, bodyBuf));
    }
}
