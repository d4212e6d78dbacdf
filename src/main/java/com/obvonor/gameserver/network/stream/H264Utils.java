/*
 * Lets H264TcpSession pick out frames it treats specially: a key frame (type 5) can restart video
 * after drops, and codec config (7 or 8) is always sent.
 */
package com.obvonor.gameserver.network.stream;

/**
 * 根据NAL头（第5个字节）的低四位判断帧类型。
 */
public class H264Utils {
    public static boolean isKeyFrame(byte[] bytes, int offset) {
        if ((bytes[4] & 0x0F) == 0x05) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCodecConfig(byte[] bytes, int offset) {
        // sps和pps的nal_unit_type是7和8，只取后四位判断
        int type = bytes[4] & 0x0F;
        if (type == 7 || type == 8) {
            return true;
        } else {
            return false;
        }
    }
}
