/*
 * Reassembles segments arriving over a NettyUdpGroup into whole messages and hands finished ones
 * to a listener in timestamp order. Each datagram is decoded, answered with a 12-byte receipt, and
 * merged into one of 60 slots by updateSegment, which then runs checkFinish. checkFinish drops
 * incomplete messages that fall too far behind the newest one and releases complete messages older
 * than every remaining incomplete one. It also raises minTimeSeq so that late segments of released
 * or dropped messages are ignored. The slot array is guarded by lockObj, and the listener runs
 * outside the lock.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDP接收器，接收片段并组装成消息，每收到一个片段都回复回执。
 *
 */
public class DropableMessageReceiver {
	
	private static Logger logger = Logger.getLogger(DropableMessageReceiver.class
			.getName());
	/**
	 * Milliseconds an incomplete message may trail the newest held message before checkFinish
	 * drops it.
	 */
	public static final long DROP_TIME = 1500;
	/**
	 * Reassembly slots. A message leaves its slot when it is released or dropped, or when it is
	 * evicted as the oldest because all 60 are taken.
	 */
	DropableMessage[] messages = new DropableMessage[60];
	
	/** 最小时间序号，小于这个序号的片段，将被丢弃 */
	long minTimeSeq = 0;
	
	Object lockObj = new Object();
	NettyUdpGroup udpGroup;
	DropableMessageListener listener;
	
	private long s_sended=0;
	private int s_timeouted = 0;
	private int s_packageCount = 0;
	private int s_finished = 0;
	private long s_lastTime = System.currentTimeMillis();

	public DropableMessageReceiver(int startPort, int udpCount, String serverHost, int serverPort) throws SocketException {
		udpGroup = new NettyUdpGroup(startPort, udpCount, serverHost, serverPort) {
			
			@Override
			public byte[] messageReceived(DatagramPacket dpt) {
				ByteBuf buf = dpt.content();
				// Counts the datagram's bytes before decoding moves the reader index.
				s_sended += dpt.content().readableBytes();
				DropableMessageSegment segment = new DropableMessageSegment();
				segment.decode(buf);
				s_packageCount++;
				// 回执：时间序号 + 片段序号
				byte[] bytes = new byte[12];
				ByteBuf sendBuf = Unpooled.wrappedBuffer(bytes);
				// wrappedBuffer starts with its writer index at the end of the 12-byte array, so
				// it is reset to 0; otherwise the writes would not fit.
				sendBuf.writerIndex(0);
				sendBuf.writeLong(segment.timeSeq);
				sendBuf.writeInt(segment.segment);
				// The receipt is built before this check, so a segment older than minTimeSeq is
				// still answered but not stored.
				if(segment.timeSeq>=minTimeSeq)
					updateSegment(segment);
				printLog();
				// The returned array holds the receipt: timeSeq in the first 8 bytes and the
				// segment index in the last 4, the layout the sender's handler reads.
				return bytes;
			}
		};
	}
	
	/** Must match the sender's password, which the connect messages carry. */
	public void setPassword(long password) {
		udpGroup.setPassword(password);
	}
	
	public void connectToServer() throws IOException {
		udpGroup.connectToServer();
	}
	
	public void close() {
		udpGroup.close();
	}

	/**
	 * 更新一个片段
	 * @param segment
	 */
	public void updateSegment(DropableMessageSegment segment) {
		if(segment.timeSeq<this.minTimeSeq)
			return;
		// Same bound as DropableMessage.isValidSegmentTotal, checked here so the constructor calls
		// below never throw for it.
		if(segment.segmentTotal <= 0 || segment.segmentTotal > Integer.MAX_VALUE / DropableMessage.SEGMENT_SIZE + 1) {
			logger.log(Level.INFO, "SegmentError: segmentTotal="+segment.segmentTotal + ", segment="+segment.segment);
			return;
		}
		DropableMessage message = null;
		synchronized(lockObj) {
			boolean have = false;
			for(int i=0;i<messages.length;i++) {
				if(messages[i]==null)
					continue;
				// Segments join a message only when timeSeq matches; the segmentTotal of later
				// segments is not compared.
				if(messages[i].timeSeq == segment.timeSeq) {
					messages[i].updateSegment(segment);
					message = messages[i];
					have = true;
					break;
				}
			}
			
			if(!have) {
				for(int i=0;i<messages.length;i++) {
					if(messages[i]==null) {
						messages[i] = new DropableMessage(segment);
						message = messages[i];
						have = true;
						break;
					}
				}
			}
			
			// All 60 slots are full, so the message with the smallest timeSeq is evicted and
			// counted as timed out.
			if(!have) {
				long mintime = messages[0].getTimeSeq();
				int index = 0;
				for(int i=1;i<messages.length;i++) {
					if(messages[i].getTimeSeq()<mintime) {
						index = i;
						mintime = messages[i].getTimeSeq();
					}
				}
				s_timeouted++;
				messages[index] = new DropableMessage(segment);
				message = messages[index];
			}
		}
		// Runs after the lock is released; checkFinish takes the lock again.
		checkFinish();
	}
	
	public void checkFinish() {
		List<DropableMessage> finishedMessages = new ArrayList<>();
		synchronized(lockObj) {
			// maxTimeSeq is the newest held timestamp. minUnfinished stays Long.MAX_VALUE when
			// nothing is incomplete, which lets every complete message go.
			long maxTimeSeq = 0;
			long minUnfinished = Long.MAX_VALUE;
			for(int i=0;i<messages.length;i++) {
				DropableMessage message = messages[i];
				if(message==null)
					continue;
				if(message.getTimeSeq()>maxTimeSeq)
					maxTimeSeq = message.getTimeSeq();
			}
			
			for(int i=0;i<messages.length;i++) {
				DropableMessage message = messages[i];
				if(message==null)
					continue;
				if(!message.isAllSegmentFinished()) { // 不是所有片段都到达
					// Example: with the newest at 5000, an incomplete message at 3400 trails by
					// 1600, which is more than 1500, so it is dropped and minTimeSeq becomes at
					// least 3401.
					if(maxTimeSeq - message.getTimeSeq()>DROP_TIME) { // 离当前消息太远，直接抛弃
						s_timeouted++;
						messages[i] = null;					// 超时设置为空
						minTimeSeq = Math.max(minTimeSeq, message.getTimeSeq() + 1);
					} else { // 记录未完成消息的最小时间序号
						if(minUnfinished>message.getTimeSeq())
							minUnfinished = message.getTimeSeq();
					}
				}
			}
			
			for(int i=0;i<messages.length;i++) {
				DropableMessage message = messages[i];
				if(message==null)
					continue;
				// A complete message waits while an older one is still incomplete, which keeps
				// delivery in timestamp order. Example: with complete messages at 4000 and 4600
				// and an incomplete one at 4500, only 4000 is released now.
				if(message.isAllSegmentFinished() && message.getTimeSeq()<minUnfinished) { // 所有片段都到达
					messages[i] = null;
					minTimeSeq = Math.max(minTimeSeq, message.getTimeSeq() + 1);
					finishedMessages.add(message);
				}
			}
		}
		
		if(finishedMessages.size()>0) {
			s_finished+=finishedMessages.size();
			// Sorted by timeSeq through compareTo, and delivered outside the lock so a slow
			// listener does not block incoming segments.
			Collections.sort(finishedMessages);
			if(listener!=null) {
				for(DropableMessage message : finishedMessages) {
					listener.handleDropableMessage(message);
				}
			}
		}
	}
	
	public void setListener(DropableMessageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Called for every datagram. Once more than 3000 ms have passed, it logs each counter scaled
	 * to a per-second rate (bytes further divided by 1024) and resets all counters.
	 */
	public void printLog() {
		long time = System.currentTimeMillis() - s_lastTime;
		if(time>3000) { // 每3秒钟打印一次日志
			logger.log(Level.INFO, "\u63a5\u6536\u5305\u6570\u91cf\uff1a"+1000*s_packageCount/time + "/\u79d2");
			logger.log(Level.INFO, "\u63a5\u6536\u901f\u5ea6\uff1a"+1000*s_sended/1024/time + "KB/\u79d2");
			logger.log(Level.INFO, "\u8d85\u65f6\u7684\u5305\uff1a"+1000*s_timeouted/time + "/\u79d2");
			logger.log(Level.INFO, "\u7ed3\u675f\u7684\u5305\uff1a"+1000*s_finished/time + "/\u79d2");
			s_packageCount = 0;
			s_sended = 0;
			s_timeouted = 0;
			s_finished = 0;
			s_lastTime = System.currentTimeMillis();
		}
	}
}
