/*
 * Byte codes 0 through 12, each distinct, naming message kinds such as heartbeat, configuration,
 * video and audio data with their receipts, reset, pause, resume and token passing.
 */
package com.obvonor.gameserver.network.stream;

public class H264TcpConstants {
	/** 心跳包 */
	public static final byte TYPE_HEARTBEAT = 0;
	/** 配置信息 */
	public static final byte TYPE_CONFIG = 1;
	/* 视频数据 */
	public static final byte TYPE_VIDEO = 2;
	/* 视频数据回执 */
	public static final byte TYPE_VIDEO_BACK = 3;
	/* 音频数据 */
	public static final byte TYPE_AUDIO = 4;
	/* 音频数据回执 */
	public static final byte TYPE_AUDIO_BACK = 5;
	/* 跳过配置信息 */
	public static final byte TYPE_SKIP_CONFIG = 6;
	/* 重置 */
	public static final byte TYPE_RESET = 7;
	/** 询问重置 */
	public static final byte TYPE_ASKRESET = 8;
	/** 暂停 */
	public static final byte TYPE_PAUSE = 9;
	/** 继续 */
	public static final byte TYPE_RESUME = 10;
	/** 询问是否需要配置信息 */
	public static final byte TYPE_ASKCONFIG = 11;
	/** 传递令牌 */
	public static final byte TYPE_TOKEN = 12;
}
