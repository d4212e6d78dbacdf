/*
 * Static helpers for length-prefixed binary fields on a ByteBuffer, plus one that splits a
 * query-style parameter string. Each get method reads the layout its matching put method writes,
 * so both sides must use the same prefix width.
 */
package com.obvonor.gameserver.network.coder;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CoderUtils {

	/**
	 * 按要求的字节数写入字符串长度，再写入字符串
	 * 
	 * @param buffer 字节数据
	 * @param str 那个字符串
	 * @param bytes 长度要求的字节数
	 */
	public static void putString(ByteBuffer buffer, String str, int bytes) {
		// A null string is written as length 0 with no bytes, so it reads back as an empty string.
		if (str == null) {
			str = "";
		}
		byte[] buff = str.getBytes(StandardCharsets.UTF_8);
		// bytes selects the prefix width: 1 writes an unsigned byte, 2 writes an unsigned short,
		// and any other value writes a 4-byte int. For example, "héllo" is 6 UTF-8 bytes, so with
		// bytes=2 it writes a short of 6 followed by the 6 bytes.
		if (bytes == 1) {
			buffer.put((byte) (buff.length & 0Xff));
		} else if (bytes == 2) {
			buffer.putShort((short) (buff.length & 0Xffff));
		} else {
			buffer.putInt(buff.length);
		}
		buffer.put(buff);
	}

	/**
	 * 从字节数据读取指定长度字节数的字符串
	 * 
	 * @param buffer
	 * @param bytes
	 * @return
	 */
	public static String getString(ByteBuffer buffer, int bytes) {
		byte[] buff = null;
		if (bytes == 1) {
			buff = new byte[buffer.get() & 0Xff];
		} else if (bytes == 2) {
			buff = new byte[buffer.getShort() & 0Xffff];
		} else {
			// Only the 4-byte length is checked up front; a 1- or 2-byte length longer than what
			// remains fails at buffer.get(buff) with BufferUnderflowException.
			int size = buffer.getInt();
			if (size < 0 || size > buffer.remaining()) {
				throw new BufferUnderflowException();
			}
			buff = new byte[size];
		}
		buffer.get(buff);
		return new String(buff, StandardCharsets.UTF_8);
	}

	/**
	 * 把字节数组存入字节数据，
	 * 
	 * @param bf
	 * @param bts
	 */
	public static void putBytes(ByteBuffer bf, byte[] bts) {
		// The prefix is always 2 bytes, and getBytes reads it back unsigned, so lengths up to
		// 65535 round-trip.
		bf.putShort((short) bts.length);
		bf.put(bts);
	}

	/**
	 * 从字节数据读取字节数组
	 * 
	 * @param bf
	 * @return
	 */
	public static byte[] getBytes(ByteBuffer bf) {
		int length = bf.getShort() & 0Xffff;
		if (length < 0 || length > bf.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] data = new byte[length];
		bf.get(data);
		return data;
	}

	public static Map<String, String> parseParams(String params) {
		if (params == null || "".equals(params)) {
			return Collections.emptyMap();
		}
		Map<String, String> map = new HashMap<>();
		// Pieces without '=' are dropped and the value is everything after the first '='. Repeated
		// keys keep the last value, and nothing is URL-decoded, so "a=1&b&c=x=y" gives a=1 and
		// c=x=y.
		for (String p : params.split("&")) {
			int index = p.indexOf("=");
			if (index != -1)
				map.put(p.substring(0, index), p.substring(index + 1, p.length()));
		}
		return map;
	}
}
