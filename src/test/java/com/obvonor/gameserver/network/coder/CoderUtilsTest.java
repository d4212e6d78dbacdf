/*
 * Checks CoderUtils' length-prefixed strings and byte arrays in a ByteBuffer, that a length prefix
 * promising more bytes than remain throws BufferUnderflowException, and how parseParams turns an
 * "a=1&b=2" string into a map.
 */
package com.obvonor.gameserver.network.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CoderUtilsTest {

	@Test
	void stringsKeepTheLengthWidthTheyWereWrittenWith() {
		ByteBuffer buffer = ByteBuffer.allocate(64);
		CoderUtils.putString(buffer, "ab", 1);
		CoderUtils.putString(buffer, "cd", 2);
		CoderUtils.putString(buffer, "ef", 4);
		CoderUtils.putString(buffer, null, 1);
		// Each value costs its prefix width plus its bytes: "ab" with width 1 is 1 + 2 = 3, "cd"
		// with width 2 is 2 + 2 = 4, "ef" with width 4 is 4 + 2 = 6, and null with width 1 is the
		// 1-byte prefix alone, 14 in all.
		assertEquals(3 + 4 + 6 + 1, buffer.position());
		// The flip sets the limit to 14 and the position to 0, so the reads below see exactly what
		// was written.
		buffer.flip();
		assertEquals("ab", CoderUtils.getString(buffer, 1));
		assertEquals("cd", CoderUtils.getString(buffer, 2));
		assertEquals("ef", CoderUtils.getString(buffer, 4));
		// A null that was written reads back as an empty string, not as null.
		assertEquals("", CoderUtils.getString(buffer, 1));
	}

	@Test
	void bytesRoundTripAndCorruptLengthsThrow() {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		CoderUtils.putBytes(buffer, new byte[] { 1, 2, 3 });
		buffer.flip();
		assertArrayEquals(new byte[] { 1, 2, 3 }, CoderUtils.getBytes(buffer));

		// After the flip only the 2-byte length of 9 is left, with no bytes behind it.
		ByteBuffer tooLong = ByteBuffer.allocate(4).putShort((short) 9);
		tooLong.flip();
		assertThrows(BufferUnderflowException.class, () -> CoderUtils.getBytes(tooLong));
		// A negative length must also end in BufferUnderflowException rather than in another
		// exception.
		ByteBuffer negative = ByteBuffer.allocate(8).putInt(-1);
		negative.flip();
		assertThrows(BufferUnderflowException.class, () -> CoderUtils.getString(negative, 4));
	}

	@Test
	void paramsAreSplitOnAmpersandAndTheFirstEquals() {
		assertEquals(Map.of("host", "127.0.0.1", "port", "7001"), CoderUtils.parseParams("host=127.0.0.1&port=7001"));
		// "b" has no "=" and is dropped, the second "a" overwrites the first, and only the first
		// "=" splits, so c maps to "x=y".
		assertEquals(Map.of("a", "2", "c", "x=y"), CoderUtils.parseParams("a=1&b&a=2&c=x=y"));
		assertEquals(Map.of(), CoderUtils.parseParams(null));
	}
}
