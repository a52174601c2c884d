package com.tellenix;

public final class R {
	 public static final class drawable {
	        public static final int ic_launcher=0x7f0201fb;
	    }
	 public static final class string {
	        public static final int action_settings=0x7f0d001c;
	        public static final int app_name=0x7f0d0037;
	        public static final int hello_world=0x7f0d011a;
	    }
}
