package lanrira.sdk;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static int activity_horizontal_margin = 0x7f050000;
		public static int activity_vertical_margin = 0x7f050001;
	}

	public static final class drawable {
		public static int ic_launcher1 = 0x7f020000;
	}

	public static final class layout {
		public static int activity_vpn_service = 0x7f030000;
	}

	public static final class string {
		public static int app_name = 0x7f060000;
		public static int tips = 0x7f060001;
	}

	public static final class style {
		public static int AppBaseTheme = 0x7f070000;
		public static int AppTheme = 0x7f070001;
	}
	// 颜色
	public static final class color {
		public static int white = 0x7f040000;
		public static int black = 0x7f040001;
		public static int gray = 0x7f040002;
		public static int bule = 0x7f040003;
	}
}
