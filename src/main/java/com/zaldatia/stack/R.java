package com.zaldatia.stack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class string {
		public static final int app_name=0x7f0d0037;
		public static final int app_source=0x7f0d0039;
		public static final int should_disable_all_logs=0x7f0d03ea;
		public static final int should_enable_sip_logs=0x7f0d03ee;
		public static final int DEFAULT_LOG_LEVEL=0x7f0d0000;
		public static final int DEFAULT_SIP_PORT=0x7f0d0001;
		public static final int DEFAULT_STUN_SERVER=0x7f0d0002;
	}
	public static final class drawable {
		public static final int ic_action_search=0x7f0201fa;
		public static final int ic_launcher=0x7f0201fb;
	}
}
