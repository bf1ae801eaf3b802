package com.DrameRo;

public final class R {

	public static final class style {
		public static final int AppBaseTheme = 0x7f0d0000;
		public static final int AppTheme = 0x7f0d0001;

		private style() {
		}

	}

	public static final class string {
		public static final int app_name = 0x7f0c0002;

		public static final int hello_world = 0x7f0c0032;
		public static final int menu_settings = 0x7f0c0034;

		private string() {
		}

	}

	private R() {
	}

}
