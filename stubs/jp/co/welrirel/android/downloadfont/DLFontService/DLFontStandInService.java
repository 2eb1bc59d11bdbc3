/*
 * Stand-in (stubs/) for the device's download-font service app, which can't be had here. Its
 * binder keeps the call order: a font starts after open, its chunks and key belong to the font
 * started, close ends the session; a call out of that order answers false. It joins a font's
 * chunks in order and, at addFontEnd, stores the font and its key under the font's name in
 * fonts/ of its own files dir. The key is opaque data: nothing here makes or checks one.
 */
package jp.co.welrirel.android.downloadfont.DLFontService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DLFontStandInService extends Service {

	private static final String TAG = "DLFontStandInService";

	private static final int ADD_FONT_DIV_UNIT_SIZE = 64 * 1024;

	@Override
	public IBinder onBind(Intent intent) {
		return new IDLFontService.Stub() {

			private boolean mOpened = false;

			// font started and not yet ended, null if none
			private DLFontPackageInfo mFont = null;

			private final ByteArrayOutputStream mFontData = new ByteArrayOutputStream();

			@Override
			public synchronized boolean open() {
				if (mOpened) return false;
				mOpened = true;
				return true;
			}

			@Override
			public synchronized void close() {
				mOpened = false;
				mFont = null;
			}

			@Override
			public synchronized boolean addFontStart(DLFontPackageInfo info) {
				if (!mOpened || null != mFont) return false;
				mFont = info;
				mFontData.reset();
				return true;
			}

			@Override
			public int getAddFontDivUnitSize() { return ADD_FONT_DIV_UNIT_SIZE; }

			@Override
			public synchronized boolean addFontCurrent(DLFontPackageInfo info, byte[] data) {
				if (!isStarted(info)) return false;
				mFontData.write(data, 0, data.length);
				return true;
			}

			@Override
			public synchronized boolean addFontEnd(DLFontPackageInfo info, byte[] key) {
				if (!isStarted(info)) return false;
				mFont = null;
				File dir = new File(getFilesDir(), "fonts");
				File font = new File(dir, info.getFontName());
				try {
					dir.mkdirs();
					Files.write(font.toPath(), mFontData.toByteArray());
					Files.write(new File(dir, info.getFontName() + ".key").toPath(), key);
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					return false;
				}
				Log.i(TAG, String.format("stored %s (%s): font %d bytes, key %d bytes in %s",
						info.getFontName(), info.getFontDisplayName(), mFontData.size(), key.length, font.getParent()));
				return true;
			}

			private boolean isStarted(DLFontPackageInfo info) {
				return mOpened && null != mFont && mFont.getFontName().equals(info.getFontName());
			}
		};
	}
}
