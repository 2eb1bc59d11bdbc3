/*
 * Stand-in (stubs/): the font description that the device's download-font service takes with
 * each call of a font's install.
 */
package jp.co.welrirel.android.downloadfont.DLFontService;

/**
 * Not Parcelable, as AIDL argument types must be; it passes only in-process.
 */
public class DLFontPackageInfo {

	private final String mPackageName;

	private final String mFontName;

	private final String mFontDisplayName;

	public DLFontPackageInfo(String packageName, String fontName, String fontDisplayName) {
		mPackageName = packageName;
		mFontName = fontName;
		mFontDisplayName = fontDisplayName;
	}

	public String getFontName() { return mFontName; }

	public String getFontDisplayName() { return mFontDisplayName; }

	@Override
	public String toString() { return String.format("packageName:%s fontName:%s fontDisplayName:%s", mPackageName, mFontName, mFontDisplayName); }
}
