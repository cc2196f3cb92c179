package com.obmetra.commons;

public final class R {
	
	private R() {
		
	}
	
	public static final class id {
		private id() {
			
		}
		
		public static final int question = 2131231146;
		public static final int last_exports_label = 2131231017;
		public static final int last_exports_label_separator = 2131231018;
		public static final int input = 2131231002;
		public static final int inputLayout = 2131231004;
		public static final int password = 2131231124;
		public static final int inputButton = 2131231003;
	}
	
	public static final class layout {
		private layout() {
			
		}
		
		public static final int question_dialog = 2131361890;
	}
}
