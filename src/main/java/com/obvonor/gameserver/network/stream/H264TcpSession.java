/*
 * Decides, for one TCP client of an H264TcpSender, whether each audio or video packet is sent or
 * dropped. unReceivedPackage counts packets sent and not yet acknowledged through packageReceived.
 * Once it passes maxBufferPackage, packets are dropped, a dropped video slice makes the session
 * wait for a key frame, and a reset is requested from the client. Until reset() is called, only
 * codec config goes out. Dropped packets add to skipCount, which getSkipRate reads.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.SocketChannel;

import java.util.logging.Logger;

public class H264TcpSession {
    private static Logger logger = Logger.getLogger(H264TcpSession.class.getName());
    SocketChannel channel;
    /**
     * 未收到包的数量
     */
    int unReceivedPackage = 0;
    /**
     * 是否等待关键帧，丢包之后，需要等待下一帧关键帧才能继续输出
     */
    boolean waitForKeyFrame = false;

    /**
     * 丢帧计数
     */
    int skipCount = 0;

    /**
     * 丢帧开始时间
     */
    long skipStartTime = System.currentTimeMillis();
    /**
     * 对话所属发送者
     */
    H264TcpSender sender;
    /**
     * 最大未收到包，超过此值，需要请求客户端复位
     */
    int maxBufferPackage = 30;
    /**
     * 等待关键帧时，未收到包不超过此值，关键帧才会发送
     */
    int maxBufferPackageForResend = 10;

    long resetTime = -1;

    boolean reset = false;

    boolean paused = false;

    public H264TcpSession(H264TcpSender sender, SocketChannel channel) {
        this.sender = sender;
        this.channel = channel;
    }

    public void send(ByteBuf buf) {
        channel.writeAndFlush(buf);
    }

    /**
     * 暂停
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * 服务器接收到一个包
     */
    public void packageReceived() {
        // The clamp keeps repeated or late acknowledgements, such as those arriving after reset()
        // zeroed the count, from driving it negative.
        unReceivedPackage--;
        if (unReceivedPackage < 0) {
            unReceivedPackage = 0;
        }
    }

    /**
     * 服务器要求复位
     */
    public void askReset() {
        reset = true;
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(H264TcpConstants.TYPE_RESET);
        channel.writeAndFlush(buf);
        resetTime = System.currentTimeMillis();
        reset = true;
    }

    /**
     * 客户端返回复位信号，此会话可以重新开始
     */
    public void reset() {
        // waitForKeyFrame is left as it is, so if a slice was dropped, video after the reset
        // resumes only from a key frame.
        unReceivedPackage = 0;
        reset = false;
    }

    public void sendH264Data(byte[] data, int offset, int length, byte type) {
        // Codec config (types 7 and 8 per H264Utils) goes out even during a pending reset or an
        // overflow, and it is not counted as unacknowledged.
        boolean sendAnyway = !sender.isAudio && type == H264TcpConstants.TYPE_VIDEO && H264Utils.isCodecConfig(data, offset);
        if (sendAnyway) {
            ///设置信息，一定要发
            doSendData(data, offset, length, type);
            return;
        }
        // resetTime is -1 until askReset first runs. The packet that finds the five-second limit
        // passed closes the channel and is itself dropped.
        if (reset) {
            ///等待客户端复位，期间不发送数据
            if (resetTime != -1 && System.currentTimeMillis() - resetTime > 5000) {
                ///超过5秒，不需要管这个链接了
                channel.close();
            }
            return;
        }
        // Worked case with the default limit 30: the send that brings the count to 31 passes, and
        // the next packet sees 30 < 31 and is dropped. Inside this branch maxBufferPackage -
        // unReceivedPackage is negative, so askReset runs, and its reset flag stops later packets
        // at the check above.
        if (maxBufferPackage < unReceivedPackage) {
            ///数据超出范围，发送不过去了，需要从关键帧开始
            // A skipped coded slice (NAL types 1 to 5) leaves the frames after it without their
            // reference.
            if (!sender.isAudio && type == H264TcpConstants.TYPE_VIDEO && (data[4] & 0x0F) >= 1 && (data[4] & 0x0F) <= 5) {
                waitForKeyFrame = true;
            }
            skipCount++;

            if (maxBufferPackage - unReceivedPackage < 2) {
                ///发送重置命令
                askReset();
            }

            return;
        }

        // Audio is sent even while waiting for a key frame, but it still counts toward the limit.
        if (type == H264TcpConstants.TYPE_AUDIO) {
            ///辅助数据一定要发
            unReceivedPackage++;
            doSendData(data, offset, length, type);
            return;
        }

        // A key frame is accepted only while at most maxBufferPackageForResend packets (10 by
        // default) are unacknowledged.
        if (waitForKeyFrame) {
            ///没等到关键帧
            if (unReceivedPackage <= maxBufferPackageForResend && H264Utils.isKeyFrame(data, offset)) {
                ///刚好是个关键帧，并且未收到包没超过容许范围内，可以发送
                unReceivedPackage++;
                waitForKeyFrame = false;
                doSendData(data, offset, length, type);
            } else {
                ///其它帧，忽略掉
                skipCount++;
            }
        } else {
            unReceivedPackage++;
            doSendData(data, offset, length, type);
        }
    }

    public int getSkipRate() {
        long time = System.currentTimeMillis() - skipStartTime;
        if (time > 0) {
            skipStartTime = System.currentTimeMillis();
            // Gives skips per second over the window since the last call. For example, 15 skips in
            // 3000 ms gives 1000 * 15 / 3000 = 5. The window and the count then restart.
            int skiprate = (int) (1000 * skipCount / time);
            skipCount = 0;
            return skiprate;
        } else {
            return 0;
        }
    }

    private void doSendData(byte[] data, int offset, int length, byte type) {
        ByteBuf buf = Unpooled.buffer();
        // Packet layout: one type byte, then an eight-byte send time in milliseconds, then the
        // payload.
        buf.writeByte(type);
        buf.writeLong(System.currentTimeMillis());
        buf.writeBytes(data, offset, length);
        channel.writeAndFlush(buf);
    }

    /**
     * 设置最大发送未收到阀值
     */
    public void setMaxBufferPackage(int maxBufferPackage) {
        this.maxBufferPackage = maxBufferPackage;
    }

    public void setMaxBufferPackageForResend(int maxBufferPackageForResend) {
        this.maxBufferPackageForResend = maxBufferPackageForResend;
    }

}
