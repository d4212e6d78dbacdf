/*
 * Splits a byte array into numbered segments stamped with the creation time in milliseconds, or
 * rebuilds a message from segments that arrive one at a time under that same timestamp. The sender
 * uses the array constructor and tracks receipts on each segment. The receiver starts a message
 * with the segment constructor, fills the other slots with updateSegment, and calls getData only
 * once isAllSegmentFinished is true, because getData reads every slot. Receivers match segments by
 * timeSeq alone, so distinct messages need distinct millisecond timestamps.
 */
package com.obvonor.gameserver.network.stream;

public class DropableMessage implements Comparable<DropableMessage>{
	/**
	 * Maximum data bytes per segment. It is read both when splitting and when bounding
	 * segmentTotal, so changing it affects both.
	 */
	public static int SEGMENT_SIZE = 1460;
	long timeSeq;
	/**
	 * Zero until the sender's first resend check stamps it.
	 */
	long lastResendTime;
	DropableMessageSegment[] segments;
	
	public DropableMessage(byte[] data) {
		this.timeSeq = System.currentTimeMillis();
		
		int length = data.length;
		// Ceiling division: 3000 bytes gives 2 with remainder 80, so 3 segments of 1460, 1460 and
		// 80. Empty data gives 0 segments, so the message counts as finished and getData returns
		// an empty array.
		int segmentTotal = length / SEGMENT_SIZE;
		if(length % SEGMENT_SIZE > 0)
			segmentTotal++;
		segments = new DropableMessageSegment[segmentTotal];
		int pos = 0;
		for(int i=0;i<segmentTotal;i++) {
			DropableMessageSegment segment = new DropableMessageSegment();
			int size = SEGMENT_SIZE;
			// Only the last segment is shorter; length counts the bytes not yet copied.
			if(size>length)
				size = length;
			segment.data = new byte[size];
			System.arraycopy(data, pos, segment.data, 0, size);
			segment.timeSeq = this.timeSeq;
			segment.segment = i;
			segment.segmentTotal = segmentTotal;
			segments[i] = segment;
			length -= size;
			pos += size;
		}
	}

	public DropableMessage(DropableMessageSegment segment) {
		// This is the same bound the receiver checks first, so the array allocation stays limited.
		if(!isValidSegmentTotal(segment.segmentTotal))
			throw new IllegalArgumentException("SegmentError: segmentTotal="+segment.segmentTotal);
		segments = new DropableMessageSegment[segment.segmentTotal];
		// An out-of-range index returns early with every slot empty and timeSeq left at 0.
		if(segment.segment<0 || segment.segment>=segments.length) {
			System.out.println("SegmentError: segmentTotal="+segment.segmentTotal + ", segment="+segment.segment);
			return;
		}
		segments[segment.segment] = segment;
		this.timeSeq = segment.timeSeq;
	}
	
	public void updateSegment(DropableMessageSegment segment) {
		if(segment.segment<0 || segment.segment>=segments.length) {
			System.out.println("SegmentError: segmentTotal="+segment.segmentTotal + ", segment="+segment.segment);
			return;
		}
		// A duplicate index overwrites the earlier segment.
		segments[segment.segment] = segment;
	}
	
	public boolean isAllSegmentFinished() {
		for(int i=0;i<segments.length;i++) {
			if(segments[i]==null) {
				return false;
			}
		}
		return true;
	}
	
	public long getTimeSeq() {
		return this.timeSeq;
	}
	
	private static boolean isValidSegmentTotal(int segmentTotal) {
		// Integer.MAX_VALUE / 1460 + 1 is 1470880, the segment count of the longest possible
		// array, so a larger total cannot come from a real message.
		return segmentTotal > 0 && segmentTotal <= Integer.MAX_VALUE / SEGMENT_SIZE + 1;
	}
	
	public byte[] getData() {
		int length = 0;
		for(DropableMessageSegment segment : segments) {
			length += segment.data.length;
		}
		byte[] bytes = new byte[length];
		int pos = 0;
		for(DropableMessageSegment segment : segments) {
			System.arraycopy(segment.data, 0, bytes, pos, segment.data.length);
			pos += segment.data.length;
		}
		return bytes;
	}

	public DropableMessageSegment[] getSegments() {
		return segments;
	}

	@Override
	public int compareTo(DropableMessage other) {
		if(other==null)
			return -1;
		if(other.getTimeSeq()<getTimeSeq())
			return 1;
		else if(other.getTimeSeq()==getTimeSeq())
			return 0;
		else
			return -1;
	}
}
