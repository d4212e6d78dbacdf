/*
 * Provides the same multi-port UDP link as NettyUdpGroup, built on blocking DatagramSocket with
 * one Receiver thread per socket. A receiver records the sender of an 8-byte datagram matching
 * password as the peer of its socket. It passes other datagrams to messageReceived and sends any
 * non-null result back from that socket. The client constructor presets each peer to serverHost at
 * serverPort plus its index.
 */
package com.obvonor.gameserver.network.stream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UdpGroup {
    private static Logger logger = Logger.getLogger(UdpGroup.class.getName());
    DatagramSocket[] sockets;
    SocketAddress[] clients;
    int socketIndex = 0;
    long password;

    public UdpGroup(int startPort, int count) throws SocketException {
        int port = startPort;
        sockets = new DatagramSocket[count];
        for (int i = 0; i < sockets.length; i++) {
            // Binding happens here, so a port already in use makes the constructor throw
            // SocketException.
            sockets[i] = new DatagramSocket(port);
            sockets[i].setBroadcast(true);
            sockets[i].setReceiveBufferSize(512 * 1024);
            sockets[i].setSendBufferSize(512 * 1024);
            sockets[i].setTrafficClass(0x10);

            port++;
            new Thread(new Receiver(this, sockets[i])).start();
        }
        clients = new SocketAddress[count];
    }

    public void setPassword(long password) {
        this.password = password;
    }

    ///for client
    public UdpGroup(int startPort, int count, String serverHost, int serverPort) throws SocketException {
        int port = startPort;
        sockets = new DatagramSocket[count];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new DatagramSocket(port);
            port++;
            new Thread(new Receiver(this, sockets[i])).start();
        }
        clients = new SocketAddress[count];
        int sport = serverPort;
        for (int i = 0; i < count; i++) {
            clients[i] = new InetSocketAddress(serverHost, sport);
            sport++;
        }
    }

    public void connectToServer() throws IOException {
        //只有客户端连接
        byte[] bytes = new byte[8];
        ByteBuffer.wrap(bytes).putLong(password);
        // Three rounds give each lost datagram two more chances. Socket n always sends to
        // clients[n], which is serverPort + n.
        for (int i = 0; i < 3; i++) {///发出3次一样的
            for (int n = 0; n < sockets.length; n++) {
                DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length, clients[n]);
                sockets[n].send(dpt);
            }
        }
    }


    public void send(byte[] bytes) throws IOException {
        int socketIndex = getValidSocket();
        if (socketIndex != -1) {
            // Sent from the chosen socket, so the peer sees the same port it registered with.
            DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length, clients[socketIndex]);
            sockets[socketIndex].send(dpt);
        }
    }

    public void close() {
        for (int i = 0; i < sockets.length; i++) {
            // Closing makes the blocked receive in each Receiver throw. The exception is logged,
            // and the loop ends because the socket now reports closed.
            sockets[i].close();
        }
    }

    /**
     * Sticks with the current socket while it has a peer and steps only past null entries. It
     * returns -1 after a full circle with no peer.
     */
    private int getValidSocket() {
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
     * The packet and its array are reused for the next receive, so nothing from it may be kept
     * past the call. Return null for no reply.
     */
    public abstract byte[] messageReceived(DatagramPacket dpt);


    static class Receiver implements Runnable {
        UdpGroup udpGroup;
        DatagramSocket socket;

        public Receiver(UdpGroup udpGroup, DatagramSocket socket) {
            this.udpGroup = udpGroup;
            this.socket = socket;
        }

        @Override
        public void run() {
            // receive cuts datagrams longer than this buffer down to its length.
            byte[] bytes = new byte[DropableMessage.SEGMENT_SIZE + 32];
            DatagramPacket dpt = new DatagramPacket(bytes, 0, bytes.length);
            do {
                try {
                    socket.receive(dpt);

                    if (dpt.getLength() == 8) {
                        ///是连接消息
                        for (int i = 0; i < udpGroup.sockets.length; i++) {
                            if (udpGroup.sockets[i] == socket
                                    && ByteBuffer.wrap(dpt.getData(), dpt.getOffset(), 8).getLong() == udpGroup.password) {
                                udpGroup.clients[i] = dpt.getSocketAddress();
                                logger.log(Level.INFO, "客户端已连接端口" + i);
                                break;
                            }
                        }
                    } else {
                        byte[] backBytes = udpGroup.messageReceived(dpt);
                        if (backBytes != null) {
                            DatagramPacket bak = new DatagramPacket(backBytes, 0, backBytes.length, dpt.getSocketAddress());
                            socket.send(bak);
                        }
                    }
                    // receive shrinks the packet length to the datagram just read. Restoring it
                    // lets the next receive fill the whole buffer again.
                    dpt.setData(bytes, 0, bytes.length);
                } catch (Exception e) {
                    logger.log(Level.INFO, "接受消息失败", e);
                }
            } while (!socket.isClosed());
        }
    }
}
