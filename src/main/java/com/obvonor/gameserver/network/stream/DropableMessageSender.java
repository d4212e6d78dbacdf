/*
 * Splits outgoing data into segments, sends them through a NettyUdpGroup, and resends
 * unacknowledged segments until receipts arrive or the message is replaced. send stores each
 * message in one of 60 slots and sends every segment at once. Receipts handled by messageRecieved
 * mark segments received and feed a batched latency average. A background thread started by the
 * constructor calls checkMessage every 10 ms, which resends a message's unreceived segments
 * whenever its interval has elapsed; the interval is the average latency, or 500 ms before one
 * exists. Slots are replaced under lockObj, and close stops the thread.
 */
package com.obvonor.gameserver.network.stream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.socket.DatagramPacket;

import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDP发送器，将数据切分成片段发送，未收到回执的片段会定时重发。
 *
 */
public class DropableMessageSender implements Runnable {
	
	private static Logger logger = Logger.getLogger(DropableMessageSender.class
			.getName());
	/**
	 * Milliseconds after creation past which send may reuse a message's slot; a third of this
	 * value is the default resend interval.
	 */
	public static final long TIME_OUT = 1500;
	DropableMessage[] messages = new DropableMessage[60];
	
	long minTimeSeq = 0;
	/**
	 * Mean of receipt time minus timeSeq over the last batch of 50 receipts; it stays 0 until the
	 * first batch completes.
	 */
	long avgPackageTime = 0;
	private long totalPackageTime = 0;
	private long totalPackageCount = 0;
	
	Object lockObj = new Object();
	NettyUdpGroup udpGroup;
	boolean closed = false;
	
	private long s_sended=0;
	private int s_timeouted = 0;
	private int s_packageCount = 0;
	private int s_resend = 0;
	private int s_received = 0;
	private long s_lastTime = System.currentTimeMillis();

	public DropableMessageSender(int startPort, int udpCount) throws SocketException {
		udpGroup = new NettyUdpGroup(startPort, udpCount) {			
			@Override
			public byte[] messageReceived(DatagramPacket dpt) {
				ByteBuf buf = dpt.content();
				// Reads the 12-byte receipt the receiver builds: an 8-byte timeSeq, then a 4-byte
				// segment index.
				long timeSeq = buf.readLong();
				int segment = buf.readInt();
				
				long currentTime = System.currentTimeMillis();
				messageRecieved(timeSeq, segment, currentTime);
				return null;
			}
		};
		// The resend loop starts as soon as the sender is built and runs until close.
		new Thread(this).start();
	}
	
	public void close() {
		this.closed = true;
		udpGroup.close();
	}
	
	public void printLog() {
		long time = System.currentTimeMillis() - s_lastTime;
		// Every 10 s, logs each counter as a per-second rate (bytes further divided by 1024) plus
		// avgPackageTime in milliseconds, then resets the counters.
		if(time>10000) { // 每10秒钟打印一次日志
			logger.log(Level.INFO, "\u53d1\u9001\u5305\u6570\u91cf\uff1a"+1000*s_packageCount/time + "/\u79d2");
			logger.log(Level.INFO, "\u53d1\u9001\u901f\u5ea6\uff1a"+1000*s_sended/1024/time + "KB/\u79d2");
			logger.log(Level.INFO, "\u5ba2\u6237\u7aef\u6536\u5230\u7684\u5305\uff1a"+1000*s_received/time + "/\u79d2");
			logger.log(Level.INFO, "\u8d85\u65f6\u7684\u5305\uff1a"+1000*s_timeouted/time + "/\u79d2");
			logger.log(Level.INFO, "\u91cd\u53d1\u7684\u5305\uff1a"+1000*s_resend/time + "/\u79d2");
			logger.log(Level.INFO, "\u5ef6\u8fdf\uff1a"+avgPackageTime + "\u6beb\u79d2");
			s_packageCount = 0;
			s_sended = 0;
			s_timeouted = 0;
			s_resend = 0;
			s_received = 0;
			s_lastTime = System.currentTimeMillis();
		}
	}
	
	public void setPassword(long password) {
		this.udpGroup.setPassword(password);
	}
	
	/**
	 * 发送数据。
	 * @param bytes 要发送的数据。会被切分成片段。超过一定条件会丢弃。
	 */
	public void send(byte[] bytes) {
		DropableMessage message = new DropableMessage(bytes);
		synchronized(lockObj) {
			boolean added = false;
			for(int i=0;i<messages.length;i++) {
				if(messages[i]==null) {
					messages[i] = message;
					added = true;
					break;
				}
				// A slot whose message is more than TIME_OUT old is reused even if it still has
				// unacknowledged segments. The loop takes whichever empty or expired slot comes
				// first.
				if(isTimeout(messages[i])) {
					messages[i] = message;
					added = true;
					s_timeouted++;
					break;
				}
			}
			
			// There is no free or expired slot, so the message with the smallest timeSeq is
			// replaced. The local minTimeSeq here is separate from the field.
			if(!added) {
				int index = 0;
				long minTimeSeq = 0;
				for(int i=0;i<messages.length;i++) {
					if(messages[i]==null) {
						index = i;
						break;
					}
					if(minTimeSeq==0 || messages[i].getTimeSeq()<minTimeSeq) {
						index = i;
						minTimeSeq = messages[i].getTimeSeq();
					}
				}
				s_timeouted++;
				messages[index] = message;
			}
		}
		// Sent outside the lock. Every segment goes out, since none is marked received yet.
		doSend(message);
	}
	
	public void messageRecieved(long timeSeq, int segment, long receivedTime) {
		// timeSeq is the creation time, so this adds the message's age when the receipt came.
		// Example: 50 receipts totalling 4000 ms give an avgPackageTime of 80.
		totalPackageTime+=receivedTime - timeSeq;
		totalPackageCount++;
		if(totalPackageCount>0 && totalPackageCount % 50 == 0) {
			avgPackageTime = totalPackageTime / totalPackageCount;
			totalPackageTime = 0;
			totalPackageCount = 0;
		}
		synchronized(lockObj) {
			for(int i=0;i<messages.length;i++) {
				// A receipt for a message no longer held, or for a segment index it lacks, changes
				// nothing.
				if(messages[i]!=null && messages[i].getTimeSeq() == timeSeq) {
					DropableMessage message = messages[i];
					for(DropableMessageSegment messageSegment : message.getSegments()) {
						if(messageSegment.segment==segment) {
							messageSegment.received = true;
							s_received++;
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void run() {
		while(!this.closed) {
			try {
				checkMessage();
				printLog();
				// Exceptions are logged and the loop continues; it ends only when closed is set.
				Thread.sleep(10);
			} catch(Exception e) {
				logger.log(Level.INFO, "\u68c0\u67e5\u6d88\u606f\u91cd\u53d1\u5931\u8d25\uff1a" + e.getMessage());
			}
		}
	}
	
	public void checkMessage() {
		for(int i=0;i<messages.length;i++) {
			DropableMessage message = messages[i];
			if(message==null)
				continue;
			// Messages stay in their slot after all segments are received; doSend then sends
			// nothing for them.
			if(isNeedResend(message)) {
				s_resend++;
				message.lastResendTime = System.currentTimeMillis();
				doSend(message);
			}
		}
	}
	
	private boolean isTimeout(DropableMessage message) {
		if(System.currentTimeMillis() - message.getTimeSeq()>TIME_OUT)
			return true;
		return false;
	}
	
	private boolean isNeedResend(DropableMessage message) {
		// The interval is the measured average latency, or 500 ms (TIME_OUT/3) before any average
		// exists.
		long resendTime = this.avgPackageTime;
		if(resendTime==0)
			resendTime = TIME_OUT/3;
		// The first check stamps lastResendTime and resends only if the message is already older
		// than the interval; later checks measure from the last stamp. Example: with an interval
		// of 500, a message created at 0 and first checked at 10 is stamped 10, so its first
		// resend comes at the first check after 510.
		if(message.lastResendTime == 0) {
			message.lastResendTime = System.currentTimeMillis();
			if(System.currentTimeMillis() - message.getTimeSeq()>resendTime)
				return true;
			else
				return false;
		} else {
			if(System.currentTimeMillis() - message.lastResendTime>resendTime)
				return true;
			else
				return false;
		}
	}
	
	private void doSend(DropableMessage message) {
		for(DropableMessageSegment segment : message.getSegments()) {
			if(!segment.received) {
				udpGroup.send(segment);
				s_packageCount++;
				// Counts only segments actually sent, since acknowledged ones are skipped.
				s_sended+=segment.data.length + 24;
			}
		}
	}
}
