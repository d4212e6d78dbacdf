/*
 * Spreads a UDP link over count Netty sockets on consecutive ports, each with a UdpHandler that
 * routes its packets back to this group. On the server, a socket learns its peer when an 8-byte
 * datagram carrying the password arrives on it. On the client, every socket is preset to
 * serverHost at serverPort plus its index, and connectToServer sends the password to each. Sends
 * use the socket that getValidSocket picks.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public abstract class NettyUdpGroup {
    private static Logger logger = Logger.getLogger(NettyUdpGroup.class.getName());
    NettyUdp[] sockets;
    /**
     * Entry i is the peer of sockets[i]. A null entry means that socket has no peer yet and is
     * skipped for sending.
     */
    SocketAddress[] clients;
    /**
     * This persists between calls, so the search starts at the socket the last send used.
     */
    int socketIndex = 0;
    long password;
    String serverHost;
    int serverPort;


    public NettyUdpGroup(int startPort, int count) throws SocketException {
        int port = startPort;
        sockets = new NettyUdp[count];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new NettyUdp(port, new UdpHandler(this));
            sockets[i].start();
            port++;
        }
        clients = new SocketAddress[count];
    }

    public void setPassword(long password) {
        this.password = password;
    }

    ///for client
    public NettyUdpGroup(int startPort, int count, String serverHost, int serverPort) throws SocketException {
        this.serverHost = serverHost;
        this.serverPort = serverPort;

        int port = startPort;
        sockets = new NettyUdp[count];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new NettyUdp(port, new UdpHandler(this));
            sockets[i].start();
            port++;
        }
        clients = new SocketAddress[count];
        int sport = serverPort;
        for (int i = 0; i < count; i++) {
            clients[i] = new InetSocketAddress(serverHost, sport);
            // Set directly because setClient only accepts a matching channel, and this address is
            // known before any packet arrives.
            sockets[i].client = (InetSocketAddress) clients[i];
            sport++;
        }
    }

    public void connectToServer() throws IOException {
        //只有客户端连接
        byte[] bytes = new byte[8];
        // Written big-endian, as ByteBuffer does by default, which matches the getLong on the
        // Netty buffer in UdpHandler.
        ByteBuffer.wrap(bytes).putLong(password);
        for (int i = 0; i < 3; i++) {///发出3次一样的
            for (int n = 0; n < sockets.length; n++) {
                sockets[n].send(bytes, serverHost, serverPort + n);
            }
        }
    }

    public void send(byte[] bytes) throws IOException {
        int socketIndex = getValidSocket();
        if (socketIndex != -1) {
            sockets[socketIndex].send(bytes);
        }
    }

    public void send(DropableMessageSegment segment) {
        int socketIndex = getValidSocket();
        if (socketIndex != -1) {
            sockets[socketIndex].send(segment);
        }
    }

    public void close() {
        for (int i = 0; i < sockets.length; i++) {
            sockets[i].stop();
        }
    }

    private int getValidSocket() {
        // Stays on the current socket while it has a peer and moves on only past null entries.
        // With clients [null, A, B] and index 0 it returns 1, then keeps returning 1. With no
        // peers it goes full circle and returns -1.
        int lastIndex = socketIndex;
        do {
            if (clients[socketIndex] != null) {
                return socketIndex;
            } else {
                socketIndex++;
                if (socketIndex >= clients.length) {
                    socketIndex = 0;
                }
            }
        } while (lastIndex != socketIndex);
        return -1;
    }

    /**
     * Returns the bytes to answer the sender with, or null for no reply.
     */
    public abstract byte[] messageReceived(DatagramPacket dpt);

    static class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        NettyUdpGroup group;

        public UdpHandler(NettyUdpGroup group) {
            this.group = group;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket dpt) throws Exception {
            // Every 8-byte datagram is taken as a connect message and never reaches
            // messageReceived, even when the password does not match.
            if (dpt.content().readableBytes() == 8) {
                //接收到了链接消息
                for (int i = 0; i < group.sockets.length; i++) {
                    if (group.sockets[i].channel == ctx.channel()
                            && dpt.content().getLong(dpt.content().readerIndex()) == group.password) {
                        group.sockets[i].setClient(ctx.channel(), dpt.sender());
                        group.clients[i] = dpt.sender();
                        System.out.println("客户端连接了，" + dpt.sender());
                        break;
                    }
                } 
                return;
            }

            // SimpleChannelInboundHandler releases the packet after this method returns, so
            // messageReceived must not keep its content buffer.
            byte[] bytes = group.messageReceived(dpt);
            if (bytes != null) {
                ByteBuf buf = Unpooled.wrappedBuffer(bytes);
                DatagramPacket dp = new DatagramPacket(buf, dpt.sender());
                ctx.writeAndFlush(dp);
            }
        }
    }
}
