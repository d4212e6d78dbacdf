package com.obvonor.gameserver.rtp;

/**
 * Packs H.264 NAL units into RTP packets (RFC 6184): a NAL that fits the MTU goes in one packet,
 * a larger one in FU-A fragments. Each packet goes to the listener.
 */
public class RtspPacketEncode {

	/** Most RTP payload bytes in one packet. */
	private static final int MTU = 1400;
	private static final int HEADER_LENGTH = 12;
	/** Dynamic payload type for H.264. */
	private static final int PAYLOAD_TYPE = 96;
	private static final int SSRC = 0x4f42564e;
	private static final int FU_A = 28;

	private H264ToRtpListener listener;
	private int sequence = 0;

	public RtspPacketEncode(H264ToRtpListener listener) {
		this.listener = listener;
	}

	/**
	 * Synchronized, as the caller may replay SPS and PPS from another thread.
	 * 
	 * @param data one NAL unit behind a 4-byte start code
	 * @param length bytes of data in use, start code included
	 */
	public synchronized void h264ToRtp(byte[] data, int length) {
		// 90 kHz clock, the same for every packet of this NAL.
		int timestamp = (int) (System.currentTimeMillis() * 90);
		int nalLength = length - 4;
		if (nalLength <= MTU) {
			byte[] out = new byte[HEADER_LENGTH + nalLength];
			writeHeader(out, true, timestamp);
			System.arraycopy(data, 4, out, HEADER_LENGTH, nalLength);
			listener.h264ToRtpResponse(out, out.length);
			return;
		}
		// FU-A: the NAL header's bits go in the FU indicator and FU header, the rest is split.
		byte nalHeader = data[4];
		for (int pos = 5; pos < length; pos += MTU - 2) {
			int size = Math.min(MTU - 2, length - pos);
			boolean last = pos + size == length;
			byte[] out = new byte[HEADER_LENGTH + 2 + size];
			writeHeader(out, last, timestamp);
			out[HEADER_LENGTH] = (byte) ((nalHeader & 0xE0) | FU_A);
			out[HEADER_LENGTH + 1] = (byte) ((pos == 5 ? 0x80 : 0) | (last ? 0x40 : 0) | (nalHeader & 0x1F));
			System.arraycopy(data, pos, out, HEADER_LENGTH + 2, size);
			listener.h264ToRtpResponse(out, out.length);
		}
	}

	private void writeHeader(byte[] out, boolean marker, int timestamp) {
		out[0] = (byte) 0x80; // version 2, no padding, no extension, no CSRC
		out[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
		out[2] = (byte) (sequence >> 8);
		out[3] = (byte) sequence;
		sequence = (sequence + 1) & 0xFFFF;
		putInt(out, 4, timestamp);
		putInt(out, 8, SSRC);
	}

	private static void putInt(byte[] out, int index, int value) {
		out[index] = (byte) (value >> 24);
		out[index + 1] = (byte) (value >> 16);
		out[index + 2] = (byte) (value >> 8);
		out[index + 3] = (byte) value;
	}

	/**
	 * Receives each RTP packet: out holds len bytes.
	 */
	public interface H264ToRtpListener {
		public void h264ToRtpResponse(byte[] out, int len);
	}
}
