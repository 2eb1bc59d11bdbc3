package jp.co.welrirel.android.dlfont.TA_koigokoro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.downloadfont.DLFontService.DLFontPackageInfo;
import jp.co.welrirel.android.downloadfont.DLFontService.IDLFontService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * フォントインストーラーアプリケーション
 */
public class DLFontInstallerActivity extends Activity {

	/**
	 * log用タグ
	 */
	private static final String TAG = "jp.co.welrirel.android.dlfont.TA_koigokoro";

	/**
	 * ダウンロードフォントサービス　タグ
	 */
	private static final String DLFONT_SERVICE_CLASS_NAME = "jp.co.welrirel.android.downloadfont.DLFontService.IDLFontService";

	/**
	 * Intent extra(スリープ値)
	 */
	private static final String EXTRA_SLEEP_TIME = "sleepTime";

	/**
	 * Intent extra(デバッグモード)
	 */
	private static final String EXTRA_DEBUG_MODE = "debugMode";

	/**
	 * install configuration xml file path
	 */
	private final String mInstallConfigurationXMLPath = "config.xml";

	/**
	 * context
	 */
	private Activity mContext = null;

	/**
	 * ダウンロードフォントサービス　サービス接続クラス
	 */
	private ServiceConnection mServiceConnection = createServiceConnection();

	/**
	 * ダウンロードフォントサービス　サービス
	 */
	private IDLFontService mDLFontServiceInterface = null;

	/**
	 * install font information
	 */
	public class FontInfo {

		// font file name(.ttf)
		private String mFontFileName = "";

		// font file key name(.key)
		private String mKeyFileName = "";

		// font name
		private String mFontName = "";

		// font display name
		private String mFontDisplayName = "";

		// InputStream of font data
		private InputStream mInputStreamFontData = null;

		// InputStream of key data
		private InputStream mInputStreamKeyData = null;

		/**
		 * get FontFileName
		 * @return
		 */
		public String getFontFileName() { return mFontFileName; }

		/**
		 * get KeyFileName
		 * @return
		 */
		public String getKeyFileName() { return mKeyFileName; }

		/**
		 * get FontName
		 * @return
		 */
		public String getFontName() { return mFontName; }

		/**
		 * get FontDisplayName
		 * @return
		 */
		public String getFontDisplayName() { return mFontDisplayName; }

		/**
		 * set FontFileName
		 * @param value
		 */
		public void setFontFileName(String value) { if (null != value) mFontFileName = value; }

		/**
		 * set KeyFileName
		 * @param value
		 */
		public void setKeyFileName(String value) { if (null != value) mKeyFileName = value; }

		/**
		 * set FontName
		 * @param value
		 */
		public void setFontName(String value) { if (null != value) mFontName = value; }

		/**
		 * set FontDisplayName
		 * @param value
		 */
		public void setFontDisplayName(String value) { if (null != value) mFontDisplayName = value; }

		/**
		 * set InputStream of Font Data Key Data
		 * @param font font data
		 * @param key key data
		 */
		public void setInputStream(InputStream font, InputStream key) { mInputStreamFontData = font; mInputStreamKeyData = key; }

		/**
		 * get InputStream of Font Data
		 * @return
		 */
		public InputStream getFontInputStream() { return mInputStreamFontData; }

		/**
		 * get InputStream of Key Data
		 * @return
		 */
		public InputStream getKeyInputStream() { return mInputStreamKeyData; }

		/* (非 Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() { return String.format("fontName:%s fontDisplayName:%s", mFontName, mFontDisplayName);}

	}

	/**
	 * install configuration infomation
	 */
	public class Config {

		// font.(it is part of config.xml)
		private static final String CONFIG_TAG_FONT_FILE_NAME = "filename";

		// key.(it is part of config.xml)
		private static final String CONFIG_TAG_KEY_FILE_NAME = "key";

		// fontname.(it is part of config.xml)
		private static final String CONFIG_TAG_FONT_NAME = "name";

		// display name.(it is part of config.xml)
		private static final String CONFIG_TAG_FONT_DISPLAY_NAME = "displayname";

		// AssetManager
		private AssetManager mAsset = null;

		// list of install font data
		private ArrayList<FontInfo> mFontList = new ArrayList<FontInfo>();

		/**
		 * Description of constructor
		 * @param is InputStream of configration xml
		 * @param asset
		 * @throws IOException
		 * @throws XmlPullParserException
		 */
		public Config(InputStream is, AssetManager asset) throws IOException, XmlPullParserException {

			int eventType;
			mAsset = asset;

			// read config.xml
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(is, "UTF-8");
			eventType = xml.getEventType();
			// Only start tags named exactly "font" produce entries, at any nesting depth.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xml.getName();
					// start font data
					if (null != tagName && tagName.equals("font")) {
						// Both asset streams are opened while parsing and stay open until
						// onDestroy. If either cannot be opened, the IOException aborts the whole
						// config.
						FontInfo fi = new FontInfo();
						// Unknown attributes are ignored, and a repeated attribute keeps its last
						// value.
						for (int index = 0; index < xml.getAttributeCount(); index++) {
							String attributeName = xml.getAttributeName(index);
							String attributeValue = xml.getAttributeValue(index);
							if (null != attributeName && null != attributeValue) {
								if (attributeName.equals(CONFIG_TAG_FONT_FILE_NAME)) {
									fi.setFontFileName(attributeValue);
								} else if (attributeName.equals(CONFIG_TAG_KEY_FILE_NAME)) {
									fi.setKeyFileName(attributeValue);
								} else if (attributeName.equals(CONFIG_TAG_FONT_NAME)) {
									fi.setFontName(attributeValue);
								} else if (attributeName.equals(CONFIG_TAG_FONT_DISPLAY_NAME)) {
									fi.setFontDisplayName(attributeValue);
								}
							}
						}

						// open font and key streams from assets
						InputStream fontInputStream = mAsset.open(fi.getFontFileName());
						try {
							fi.setInputStream( fontInputStream,
											   mAsset.open(fi.getKeyFileName()) );
						} catch (IOException e) {
							// the key is missing: close the font stream opened for it
							fontInputStream.close();
							throw e;
						}

						// add fontinfo
						mFontList.add(fi);
					}
					break;
				default:
					break;
				}

				// get next xml object
				eventType = xml.next();
			}

		}

		/**
		 * get list of install font infomation
		 * @return
		 */
		public List<FontInfo> getFontList() { return mFontList; }

	}

	/**
	 * AssetManager
	 */
	private AssetManager mAsset = null;

	/**
	 * InputStream of install configurtion xml file
	 */
	private InputStream mInputStreamConfig = null;

	/**
	 * Handler
	 */
	private Handler mHandler = null;

	/**
	 * Configuration
	 */
	private Config mConfig = null;

	/**
	 * sleep time
	 */
	private int mSleepTimeForUserbility = 0;

	/**
	 * debugmode
	 */
	private boolean mDebugMode = false;

	/**
	 * stage of install proccess
	 */
	private enum InstallStage {
		/**
		 * Stages run in declared order; any step that leaves result false jumps straight to
		 * Finish.
		 */
		Initialize,
		AddFont,
		Finalize,
		Finish,
	};

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, String.format("onCreate start"));

		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.main);

		// get context
		mContext = this;

		// get value
		mSleepTimeForUserbility = getIntent().getIntExtra(EXTRA_SLEEP_TIME, mSleepTimeForUserbility);
		// Both extras keep their field defaults, 0 ms and false, when absent.
		mDebugMode =  getIntent().getBooleanExtra(EXTRA_DEBUG_MODE, mDebugMode);

		// set handler
		mHandler = new Handler();

		// The Handler is created above this point because the service callbacks post to it.
		try {

			// create assetmanager, inputstream xml
			mAsset = this.getResources().getAssets();
			mInputStreamConfig = mAsset.open(mInstallConfigurationXMLPath);

			// load configuration xml
			mConfig = xmlLoadConfig(mInputStreamConfig, mAsset);

			// confirm configration
			if (null == mConfig) {
				// A null config means parsing failed or a font asset could not be opened. Throwing
				// routes it to the same error toast and finish as any other failure.
				throw new Exception();
			}

			// start install
			startInstall();

		} catch (Exception e) {
			Log.e(TAG, e.toString());

			// start error && finish
			showToast(R.string.application_error_invalid_package, "");
			finish();
		}
		Log.i(TAG, String.format("onCreate end"));
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// unbindService throws IllegalArgumentException when the service was never bound; that is
		// only logged, and the streams are still closed.
		try {

			// disconnect font service
	        try {
	            unbindService(mServiceConnection);
	        } catch (Exception e) {
	            Log.e(TAG, e.toString());
	        }
	        mDLFontServiceInterface = null;

			// close file stream
	        mInputStreamConfig.close();
			for (FontInfo f: mConfig.getFontList()) {
				f.getFontInputStream().close();
				f.getKeyInputStream().close();
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG, String.format("ignore keyEvent"));
		// Returning true consumes every key event, including Back, so the user cannot leave or
		// interact while fonts install.
		return true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i(TAG, String.format("ignore TouchEvent"));
		// Touch input is consumed the same way.
		return true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		Log.i(TAG, String.format("ignore TrackballEvent"));
		return true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		Log.i(TAG, String.format("ignore PopulateAccessibilityEvent"));
		return true;
	}

	/**
	 * load configuration xml
	 *
	 * @param is
	 * @param asset
	 * @return config loaded infomation
	 */
	private Config xmlLoadConfig(InputStream is, AssetManager asset) {

		Config conf = null;
		try {
			// Any exception, including a missing font or key asset, yields null.
			conf = new Config(is, asset);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			conf = null;
		}
		return conf;
	}

	/**
	 * start install
	 */
	private void startInstall() {

		Log.i(TAG, String.format("startInstall start"));
		try {
			Intent i = new Intent(DLFONT_SERVICE_CLASS_NAME);
			// a service intent must be explicit: name the download font service's package
			i.setPackage("jp.co.welrirel.android.downloadfont");
			// Binding is asynchronous, so this returns before any font is installed. The work
			// continues in onServiceConnected. A bind that fails or throws ends the activity.
			if (!bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE)) {
				throw new Exception();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());

			// start error && finish
			showToast(R.string.application_error_bind_service, "");
			finish();
		}

		Log.i(TAG, String.format("startInstall end"));
	}

	/**
	 * start install(call back)
	 */
	private void startInstallCallback() {

		// start install
		for (FontInfo f: mConfig.getFontList()) {

			// close service(not necessary)
			try {
				// Closing before each font resets the service ahead of that font's open. A failing
				// close is logged and the font is still attempted. Each font's result is ignored,
				// and the activity finishes after the last one.
				mDLFontServiceInterface.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			// add font(one font)
			startInstallCallback(f);
		}

		// close activity
		finish();
	}

	/**
	 * install add font(call back)
	 *
	 * @param font install font data
	 * @return added font result
	 */
	private boolean startInstallCallback(FontInfo font) {

		boolean result = false;
		DLFontPackageInfo pi = new DLFontPackageInfo(mContext.getPackageName(), font.getFontName(), font.getFontDisplayName());
		InstallStage stage = InstallStage.Initialize;
		int pos = 0;

		boolean isRunning = true;
		// Each pass runs one step of the install for this font. The loop continues while isRunning is
		// true, and only the Finish stage clears it, so every path, success or failure, ends by
		// closing the service.
		while (isRunning) {

			// sleep
			sleep(mSleepTimeForUserbility);

			// With a sleep time of 100 ms and a font sent in 3 chunks, the passes are Initialize,
			// 3 AddFont sends, one final empty read, Finalize and Finish. That is 7 passes and
			// about 700 ms of added delay.
			InstallStage prevStage = stage;
			Log.i(TAG, String.format("startInstallCallback start (stage:%s pos:%d %s)", prevStage.toString(), pos, pi.toString()));
			switch (stage) {
			case Initialize:

				try {

					// open
					result = mDLFontServiceInterface.open();
					// If open fails, stage stays Initialize and the failure check below moves it
					// to Finish. If addFontStart returns false, AddFont is set here but then
					// replaced by Finish the same way.
					if (true == result) {

						// add font start
						result = mDLFontServiceInterface.addFontStart(pi);

						// next stage
						stage = InstallStage.AddFont;
						pos = 0;
					}

				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = false;
				}
				break;

			case AddFont:

				try {

					// read stream
					byte [] arrayData = getData(font.getFontInputStream(), mDLFontServiceInterface.getAddFontDivUnitSize() );
					// A null array means a read error or end of stream. At the end, read returns
					// -1 and getData's allocation of a negative-length array throws, so it returns
					// null. Either way the font data is taken as complete, and result keeps the
					// value of the last successful call.
					if ( null == arrayData ) {
						// next stage
						stage = InstallStage.Finalize;
						pos = 0;
					} else if ( arrayData.length <= 0) {
						// next stage
						stage = InstallStage.Finalize;
						pos = 0;					}
					else {

						try {

							// add font
							result = mDLFontServiceInterface.addFontCurrent(pi, arrayData);

							// pos counts the chunks sent in this stage and is used only in the log
							// lines. It restarts at 0 on each stage change.
							pos++;

						} catch(Exception e) {
							Log.e(TAG, e.toString());
							result = false;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = false;
				}
				break;

			case Finalize:

				// The key is read with one call sized by available(), and only the bytes that call
				// returns are passed to addFontEnd.
				try {

					// read stream
					byte [] arrayData = getData( font.getKeyInputStream(), font.getKeyInputStream().available() );

					// add font end
					result = mDLFontServiceInterface.addFontEnd(pi, arrayData);
					if (true == result) {

						// next stage
						stage = InstallStage.Finish;
					}

				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = false;
				}
				break;

			case Finish:

				try {

					// close
					mDLFontServiceInterface.close();

				} catch (Exception e) {
					Log.e(TAG, e.toString());
					result = false;
				}

				// error notification (no action)
				if (true != result) {
					// The posted Runnable has an empty body, so a failure has no effect beyond the
					// log.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							}
					});
				}

				// end loop
				isRunning = false;
				break;

				default:
					break;
			}
			Log.i(TAG, String.format("startInstallCallback end (stage:%s pos:%d result:%b)", prevStage.toString(), pos, result));

			// on failure go to the finish stage
			if (true != result) stage = InstallStage.Finish;
		}

		// False if any stage failed, including a failing close in Finish. A successful close does
		// not clear an earlier failure.
		return result;
	}

	/**
	 * sleep
	 * @param time sleep time
	 */
	private void sleep(int time) {
		try {
			// A sleep time of 0 returns at once. A negative time throws IllegalArgumentException,
			// which is caught and logged.
			Thread.sleep(time);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * get array data of inputstream
	 * @param is
	 * @param size
	 * @return array data(null sure of error)
	 */
	private byte[] getData(InputStream is, int size) {

		byte[] resultArray = null;
		try {

			// read stream
			byte[] arrayBuf = new byte[size];
			// A single read may return fewer than size bytes. The copy below trims the result to
			// the count read, so size 4096 with 1000 bytes read gives a 1000-byte array.
			int readlen = is.read(arrayBuf, 0, size);

			// copy array
			resultArray = new byte[readlen];
			copyByteArray(resultArray, arrayBuf, 0, readlen);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Null on any failure, including end of stream.
		return resultArray;
	}

	/**
	 * copy array
	 *
	 * @param dst
	 * @param src
	 * @param pos
	 * @param size
	 * @return resule(true:cretainly false:maybe error)
	 */
	private boolean copyByteArray(byte[] dst, byte[] src, int pos, int size) {

		boolean result = false;

		// Copies src[pos .. pos+size) into dst[0 .. size). At the first out-of-range index it
		// stops and returns false, leaving the bytes already copied in place.
		for (int index = 0; index < size; index++) {
			int srcIndex = pos + index;
			try {
				dst[index] = src[srcIndex];
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * show toast
	 * @param msg message
	 */
	private void showToast(String msg) {
		try {
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * show toast
	 * @param resId resource id of strings.xml
	 * @param param parameter
	 */
	private void showToast(int resId, String param) {
		try {
			// A null param throws here and is only logged, so no toast is shown. A non-empty param
			// produces the text "message (param)".
			if (param.equals("")) {
				showToast( getText(resId).toString() );
			} else {
				showToast( String.format("%s (%s)", getText(resId), param) );
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * create service connection
	 * @return
	 */
	private ServiceConnection createServiceConnection() {
		return new ServiceConnection() {

	        /* (非 Javadoc)
	         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	         */
	        @Override
	        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				Log.i(TAG, String.format("onServiceConnected start"));

	            // take interface
	            mDLFontServiceInterface = IDLFontService.Stub.asInterface(iBinder);

	            // start callback(thread)
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    // The install runs on its own thread because each step sleeps and makes
	                    // blocking service calls, which would stall the main thread.
	                    startInstallCallback();
	                }
	            }).start();

				Log.i(TAG, String.format("onServiceConnected end"));
	        }

	        /* (非 Javadoc)
	         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	         */
	        @Override
	        public void onServiceDisconnected(ComponentName componentName) {
	        	// finish() is posted through the Handler created in onCreate, so it runs on the
	        	// main thread.
	        	mHandler.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					// close activity
	        					finish();
	        				}
	        			});
	        }
		};
	}

}
