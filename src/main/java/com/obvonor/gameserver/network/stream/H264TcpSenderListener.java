package com.obvonor.gameserver.network.stream;

public interface H264TcpSenderListener {
    /**
     * 当丢帧时
     * @param sender  发送者
     * @param skipRate  丢帧率
     */
    void onSkip(H264TcpSender sender, int skipRate);

    /**
     * 当连接时
     * @param sender  发送者
     * @param session  连接会话
     */
    void onConnected(H264TcpSender sender, H264TcpSession session);


    void onPause(H264TcpSender sender, H264TcpSession session);

    void onResume(H264TcpSender sender, H264TcpSession session);

    /**
     * 当断开连接
     * @param sender 发送者
     * @param session  会话
     */
    void onDisconnected(H264TcpSender sender, H264TcpSession session);
}
