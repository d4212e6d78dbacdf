/*
 * Turns one inbound frame into a protobuf Message: an unsigned length byte, a message-name string
 * of that length, then a body handed with the name to HandlerManager.parse. Unrecognised names are
 * logged and dropped.
 */
package com.obvonor.gameserver.network.netty;

import com.google.protobuf.Message;
import com.obvonor.gameserver.network.handler.HandlerManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.logging.Logger;

public class ProtobufDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger logger = Logger.getLogger(ProtobufDecoder.class.getName());

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // & 0xFF reads the length as 0 to 255; a 9-byte name such as HeartBeat arrives as the byte
        // 9.
        int actionLength = msg.readByte() & 0xFF;
        byte[] actionBytes = new byte[actionLength];
        msg.readBytes(actionBytes);
        String action = new String(actionBytes);
        byte[] array;
        int offset;
        int length = msg.readableBytes();
        // A heap buffer is parsed in place from its backing array, offset past the name; otherwise
        // the readable bytes are copied out first.
        if (msg.hasArray()) {
            array = msg.array();
            offset = msg.arrayOffset() + msg.readerIndex();
        } else {
            array = new byte[length];
            msg.getBytes(msg.readerIndex(), array, 0, length);
            offset = 0;
        }
        Message message = HandlerManager.parse(action, array, offset, length);
        if (message != null) {
            out.add(message);
        } else {
            logger.info("未解析的消息，没有注册Handler，" + action);
        }
    }

}
