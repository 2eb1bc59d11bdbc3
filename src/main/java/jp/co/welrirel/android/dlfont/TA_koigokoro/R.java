package jp.co.welrirel.android.dlfont.TA_koigokoro;

/** 
 * Auto-generated resource id class.
 */
public final class R {

	/**
	 * Attribute resource ids.
	 */
	public static final class attr {
	}

	/**
	 * String resource ids.
	 */
	public static final class string {

		public static final int app_name = 0x7f040000;
		public static final int permission_label = 0x7f040004;
		public static final int permission_description = 0x7f040003;
		/**
		 * パッケージ異常を通知する
		 */
		public static final int application_error_invalid_package = 0x7f040001;
		public static final int application_error_bind_service = 0x7f040002;
	}

	/**
	 * Layout resource ids.
	 */
	public static final class layout {

		public static final int main = 0x7f030000;
	}

	/**
	 * Drawable resource ids.
	 */
	public static final class drawable {

		public static final int ic_launcher_downloadfont = 0x7f020000;
	}
}
