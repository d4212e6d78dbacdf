/*
 * Feeds RtspPacketEncode a short SPS and a 4000-byte key frame, then checks the RTP packets its
 * callback emits. A small NAL goes into one packet; the key frame is split into FU-A fragments and
 * rebuilt to compare with the original.
 */
package com.obvonor.gameserver.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RtspPacketEncodeTest {

	static byte[] nal(int header, int length) {
		byte[] data = new byte[length];
		// Bytes 0 to 3 form the 0,0,0,1 start code, byte 4 is the NAL header, and the rest is
		// filler.
		data[3] = 1;
		data[4] = (byte) header;
		for (int i = 5; i < length; i++) {
			data[i] = (byte) i;
		}
		return data;
	}

	@Test
	void nalGoesInOnePacketOrInFuAFragments() {
		List<ByteBuffer> packets = new ArrayList<>();
		RtspPacketEncode encoder = new RtspPacketEncode((out, len) -> packets.add(ByteBuffer.wrap(Arrays.copyOf(out, len))));

		// Only the first length bytes of the array are the NAL.
		byte[] sps = nal(0x67, 104);
		encoder.h264ToRtp(Arrays.copyOf(sps, 300), sps.length);
		byte[] key = nal(0x65, 4000);
		encoder.h264ToRtp(key, key.length);

		// One packet for the SPS, three fragments for the key frame.
		assertEquals(1 + 3, packets.size());
		ByteBuffer single = packets.get(0);
		assertEquals(0x80, single.get(0) & 0xFF);
		// 0x80 marks RTP version 2; the marker bit is set alongside payload type 96.
		assertEquals(0x80 | 96, single.get(1) & 0xFF);
		assertArrayEquals(Arrays.copyOfRange(sps, 4, sps.length), Arrays.copyOfRange(single.array(), 12, single.limit()));

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(0x65);
		for (int i = 1; i < packets.size(); i++) {
			ByteBuffer p = packets.get(i);
			boolean last = i == packets.size() - 1;
			// Sequence numbers rise by one per packet, wrapping at 16 bits.
			assertEquals((single.getShort(2) + i) & 0xFFFF, p.getShort(2) & 0xFFFF);
			assertEquals(packets.get(1).getInt(4), p.getInt(4));
			assertEquals(single.getInt(8), p.getInt(8));
			assertEquals((last ? 0x80 : 0) | 96, p.get(1) & 0xFF);
			// Keeps the F and NRI bits of 0x65 with type 28: 0x60 | 28 = 0x7C.
			assertEquals((0x65 & 0xE0) | 28, p.get(12) & 0xFF);
			// Start bit on the first fragment only, end bit on the last only, with NAL type 5 in
			// the low bits.
			assertEquals((i == 1 ? 0x80 : 0) | (last ? 0x40 : 0) | 5, p.get(13) & 0xFF);
			joined.write(p.array(), 14, p.limit() - 14);
		}
		assertArrayEquals(Arrays.copyOfRange(key, 4, key.length), joined.toByteArray());
	}
}
