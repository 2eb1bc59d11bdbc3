/*
 * Robolectric tests that run DLFontInstallerActivity against a RecordingService binder and check
 * the calls it receives. Each test first hands the binder over with
 * DLFontInstallerLauncher.bindService, then sets the activity up, then uses waitUntilFinished to
 * pump the main looper until the activity finishes. RecordingService records every call name in
 * calls, collects each font's chunks and key, and can refuse a call, throw at a call, or hold
 * open() until release. PackagedActivity reads its assets from a temporary apk that usePackage
 * builds. sResources is static, so usePackage must run before each launch of PackagedActivity.
 */
package jp.co.welrirel.android.dlfont.TA_koigokoro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.co.welrirel.android.downloadfont.DLFontService.DLFontPackageInfo;
import jp.co.welrirel.android.downloadfont.DLFontService.IDLFontService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DLFontInstallerActivityTest {

	/**
	 * Upper bound for one wait; when it runs out, waitUntilFinished returns false and the
	 * assertTrue around it fails.
	 */
	private static final long WAIT_LIMIT_MS = 60000;

	private final Application mApplication = RuntimeEnvironment.getApplication();

	/**
	 * The download font service as the host hands it over: it records each call, answers false to
	 * the first call named refused, throws at the first call named thrown and holds open until
	 * released.
	 */
	static class RecordingService extends IDLFontService.Stub {
		/**
		 * Synchronized because calls are added on the install thread. The held case proves that
		 * thread is not the test thread: open() blocks there while the test goes on dispatching
		 * events.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final Map<String, ByteArrayOutputStream> fonts = new HashMap<String, ByteArrayOutputStream>();
		final Map<String, byte[]> keys = new HashMap<String, byte[]>();
		/**
		 * One countDown, in release, lets every held open() go on.
		 */
		final CountDownLatch released = new CountDownLatch(1);
		/**
		 * Chunk size the activity is told to use. With the 5-byte fonts of usePackage it gives the
		 * chunks "chunk b 4" and "chunk b 1".
		 */
		int unitSize = 4;
		boolean held = false;
		String refused = "";
		String thrown = "";
		/**
		 * Written on the install thread in open() and read on the test thread by release, hence
		 * volatile.
		 */
		volatile Thread installThread;

		/**
		 * Records the call first, so a thrown or refused call still shows in calls. Both failures
		 * hit only the first occurrence of that name. With refused "open", the first open answers
		 * false and the next font's open, the second one, answers true.
		 */
		private boolean answer(String call) throws RemoteException {
			calls.add(call);
			if (call.equals(thrown) && 1 == Collections.frequency(calls, call)) throw new RemoteException(call);
			return !call.equals(refused) || 1 < Collections.frequency(calls, call);
		}

		@Override
		public boolean open() throws RemoteException {
			installThread = Thread.currentThread();
			try {
				// Blocks until release. An interrupt while waiting is turned into a
				// RemoteException, which is the only exception the interface allows.
				if (held) released.await();
			} catch (InterruptedException e) {
				throw new RemoteException(e.toString());
			}
			return answer("open");
		}

		@Override
		public void close() throws RemoteException { answer("close"); }

		@Override
		public boolean addFontStart(DLFontPackageInfo info) throws RemoteException { return answer("start " + info.getFontName()); }

		@Override
		public int getAddFontDivUnitSize() { return unitSize; }

		@Override
		public boolean addFontCurrent(DLFontPackageInfo info, byte[] data) throws RemoteException {
			// The data is appended before answer runs, so a refused or thrown chunk still ends up
			// in fonts; the tests check fonts only for fonts that succeed.
			if (!fonts.containsKey(info.getFontName())) fonts.put(info.getFontName(), new ByteArrayOutputStream());
			fonts.get(info.getFontName()).write(data, 0, data.length);
			return answer("chunk " + info.getFontName() + " " + data.length);
		}

		@Override
		public boolean addFontEnd(DLFontPackageInfo info, byte[] key) throws RemoteException {
			// Stored before answer, so the key of a refused end is kept too.
			keys.put(info.getFontName(), key);
			return answer("end " + info.getFontName());
		}
	}

	/**
	 * the activity as the host installs it from a package whose assets are given in place of
	 * this app's own (see usePackage)
	 */
	public static class PackagedActivity extends DLFontInstallerActivity {
		/**
		 * Static because Robolectric, not the test, creates the activity instance; usePackage sets
		 * it before the launch.
		 */
		static Resources sResources;

		@Override
		public Resources getResources() { return sResources; }
	}

	/**
	 * packages this app's manifest and resources with the given assets (name, text pairs) for
	 * PackagedActivity
	 */
	private void usePackage(String... assets) throws IOException {
		// Temporary apk that holds this app's manifest and resources but only the assets given.
		File apk = File.createTempFile("package", ".apk");
		apk.deleteOnExit();
		try (ZipFile app = new ZipFile(mApplication.getPackageResourcePath());
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (ZipEntry entry : Collections.list(app.entries())) {
				// Drops the app's own assets so that only the given ones exist, and a package with
				// no assets has no config.xml.
				if (entry.getName().startsWith("assets/")) continue;
				out.putNextEntry(new ZipEntry(entry.getName()));
				app.getInputStream(entry).transferTo(out);
			}
			// The assets come as name, text pairs. An odd count throws
			// ArrayIndexOutOfBoundsException at assets[index + 1].
			for (int index = 0; index < assets.length; index += 2) {
				out.putNextEntry(new ZipEntry("assets/" + assets[index]));
				out.write(assets[index + 1].getBytes(UTF_8));
			}
		}
		// An AssetManager that sees only the temporary apk, wrapped in Resources that use the
		// app's display metrics and configuration.
		AssetManager assetManager = new AssetManager();
		assetManager.addAssetPath(apk.getPath());
		Resources resources = mApplication.getResources();
		PackagedActivity.sResources = new Resources(assetManager, resources.getDisplayMetrics(), resources.getConfiguration());
	}

	private <T extends DLFontInstallerActivity> ActivityController<T> launch(Class<T> activityClass, RecordingService service) {
		// The binder must be registered before setup(), because setup runs the activity through
		// create, start and resume.
		DLFontInstallerLauncher.bindService(service);
		return Robolectric.buildActivity(activityClass).setup();
	}

	private byte[] readAsset(String name) throws IOException {
		try (InputStream is = mApplication.getAssets().open(name)) {
			return is.readAllBytes();
		}
	}

	@Test
	public void installsThePackageFontInChunksWithItsKey() throws Exception {
		RecordingService service = new RecordingService();
		// The font asset is split into 100000, 100000 and 53448 bytes, which means it is 253448
		// bytes long. Each session is expected to begin with a close before its open.
		service.unitSize = 100000;
		DLFontInstallerActivity activity = launch(DLFontInstallerActivity.class, service).get();

		assertTrue(DLFontInstallerLauncher.waitUntilFinished(activity, WAIT_LIMIT_MS));
		assertEquals(Arrays.asList("close", "open", "start TA_koigokoro", "chunk TA_koigokoro 100000", "chunk TA_koigokoro 100000",
				"chunk TA_koigokoro 53448", "end TA_koigokoro", "close"), service.calls);
		assertArrayEquals(readAsset("TA_koigokoro.ttf"), service.fonts.get("TA_koigokoro").toByteArray());
		assertArrayEquals(readAsset("TA_koigokoro.key"), service.keys.get("TA_koigokoro"));
	}

	@Test
	public void aFailedStepClosesThatFontAndTheNextFontStillInstalls() throws Exception {
		// Two fonts of five bytes each. With the default unitSize of 4, each font is sent as a
		// 4-byte chunk and a 1-byte chunk.
		usePackage("config.xml", "<config><font filename='a.ttf' key='a.key' name='a'/><font filename='b.ttf' key='b.key' name='b'/></config>",
				"a.ttf", "AAAAA", "a.key", "ka", "b.ttf", "BBBBB", "b.key", "kb");
		List<String> fontB = Arrays.asList("close", "open", "start b", "chunk b 4", "chunk b 1", "end b", "close");
		String[][] cases = {
				// refused call, thrown call, font a's calls
				{ "open", "", "close", "open", "close" },
				{ "start a", "", "close", "open", "start a", "close" },
				{ "chunk a 4", "", "close", "open", "start a", "chunk a 4", "close" },
				{ "end a", "", "close", "open", "start a", "chunk a 4", "chunk a 1", "end a", "close" },
				{ "", "chunk a 4", "close", "open", "start a", "chunk a 4", "close" },
		};
		// For example, refusing "chunk a 4" leaves font a's calls as close, open, start a, chunk a
		// 4, close. Font b then still gets its full sequence.
		for (String[] failure : cases) {
			RecordingService service = new RecordingService();
			service.refused = failure[0];
			service.thrown = failure[1];
			DLFontInstallerActivity activity = launch(PackagedActivity.class, service).get();

			assertTrue(DLFontInstallerLauncher.waitUntilFinished(activity, WAIT_LIMIT_MS));
			// subList(2) drops the refused and thrown columns, leaving the calls expected for font
			// a.
			List<String> expected = new ArrayList<String>(Arrays.asList(failure).subList(2, failure.length));
			expected.addAll(fontB);
			assertEquals(expected, service.calls);
			assertEquals("BBBBB", service.fonts.get("b").toString("UTF-8"));
			assertEquals("kb", new String(service.keys.get("b"), UTF_8));
		}
	}

	@Test
	public void anInvalidPackageShowsTheErrorAndFinishesWithoutBinding() throws Exception {
		// Three invalid packages: no assets at all, a config.xml that is not XML, and a config
		// that names a.key while no a.key is packaged.
		String[][] packages = {
				{},
				{ "config.xml", "not xml <" },
				{ "config.xml", "<config><font filename='a.ttf' key='a.key' name='a'/></config>", "a.ttf", "AAAA" },
		};
		for (String[] assets : packages) {
			usePackage(assets);
			// Reset so that the latest toast is the one from this launch.
			ShadowToast.reset();
			DLFontInstallerActivity activity = launch(PackagedActivity.class, new RecordingService()).get();

			assertEquals(mApplication.getString(R.string.application_error_invalid_package), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			// Checks that the activity never binds once the package is found invalid.
			assertTrue(shadowOf(mApplication).getBoundServiceConnections().isEmpty());
		}
	}

	@Test
	public void aServiceThatCannotBeBoundShowsTheErrorAndFinishes() throws Exception {
		// the host throws at the bind, then answers false to it
		shadowOf(mApplication).setThrowInBindService(new SecurityException("not allowed to bind"));
		// Attempt 0 meets the SecurityException thrown at the bind. Afterwards throwing is
		// switched off and the action is declared unbindable, so attempt 1 sees the bind answer
		// false. Both attempts expect the same toast.
		for (int attempt = 0; attempt < 2; attempt++) {
			ShadowToast.reset();
			DLFontInstallerActivity activity = launch(DLFontInstallerActivity.class, new RecordingService()).get();

			assertEquals(mApplication.getString(R.string.application_error_bind_service), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			shadowOf(mApplication).setThrowInBindService(null);
			shadowOf(mApplication).declareActionUnbindable("jp.co.welrirel.android.downloadfont.DLFontService.IDLFontService");
		}
	}

	@Test
	public void configTakesEveryFontElementInOrder() throws Exception {
		String font = "<font filename='TA_koigokoro.ttf' key='TA_koigokoro.key' ";
		// Fonts are taken from font elements at any depth, here one nested in group. The fonts
		// element must be skipped. The second font has no displayname and is expected to print it
		// as empty.
		String xml = "<config>" + font + "name='first' displayname='First' size='12'/><fonts filename='none' key='none' name='not a font'/>"
				+ "<group>" + font + "name='second'/></group></config>";
		// get() without setup(), so the activity's lifecycle never runs; Config is built directly
		// as an inner class of that instance.
		DLFontInstallerActivity activity = Robolectric.buildActivity(DLFontInstallerActivity.class).get();
		List<DLFontInstallerActivity.FontInfo> fonts = activity.new Config(new ByteArrayInputStream(xml.getBytes(UTF_8)), mApplication.getAssets()).getFontList();

		assertEquals(2, fonts.size());
		assertEquals("fontName:first fontDisplayName:First", fonts.get(0).toString());
		assertEquals("fontName:second fontDisplayName:", fonts.get(1).toString());
	}

	@Test
	public void inputIsConsumedWhileInstalling() throws Exception {
		RecordingService service = new RecordingService();
		// open() blocks, so the install stays in progress while the events are dispatched.
		service.held = true;
		DLFontInstallerActivity activity = launch(DLFontInstallerActivity.class, service).get();
		long now = SystemClock.uptimeMillis();

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(activity.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertTrue(activity.dispatchPopulateAccessibilityEvent(AccessibilityEvent.obtain()));
		// The result is ignored: the 200 ms only gives the activity a chance to finish, which it
		// must not do while open() is held.
		DLFontInstallerLauncher.waitUntilFinished(activity, 200);
		assertFalse(activity.isFinishing());
		// Frees the held open() so that the install thread does not outlive the test.
		release(service);
	}

	@Test
	public void finishesWhenTheServiceDisconnects() throws Exception {
		RecordingService service = new RecordingService();
		service.held = true;
		DLFontInstallerActivity activity = launch(DLFontInstallerActivity.class, service).get();

		// Simulates a dropped connection on the activity's only binding while open() is still
		// held.
		shadowOf(mApplication).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertTrue(DLFontInstallerLauncher.waitUntilFinished(activity, WAIT_LIMIT_MS));
		release(service);
	}

	/** lets a held service answer and waits for the install thread to end */
	private static void release(RecordingService service) throws InterruptedException {
		service.released.countDown();
		// Waits at most 10 s for the install thread to end.
		service.installThread.join(10000);
	}

	@Test
	public void destroyUnbindsTheServiceAndClosesTheStreams() throws Exception {
		ActivityController<DLFontInstallerActivity> controller = launch(DLFontInstallerActivity.class, new RecordingService());
		DLFontInstallerActivity activity = controller.get();
		assertTrue(DLFontInstallerLauncher.waitUntilFinished(activity, WAIT_LIMIT_MS));
		// Taken before destroy, so that it can be compared with the connection that gets unbound.
		ServiceConnection connection = shadowOf(mApplication).getBoundServiceConnections().get(0);
		controller.pause().stop().destroy();

		assertEquals(Arrays.asList(connection), shadowOf(mApplication).getUnboundServiceConnections());
		// The config stream, and the font and key stream of every font in mConfig, are all
		// expected to be closed after destroy. A read of each must throw.
		List<InputStream> streams = new ArrayList<InputStream>();
		streams.add((InputStream) field(activity, "mInputStreamConfig"));
		for (DLFontInstallerActivity.FontInfo font : ((DLFontInstallerActivity.Config) field(activity, "mConfig")).getFontList()) {
			streams.add(font.getFontInputStream());
			streams.add(font.getKeyInputStream());
		}
		for (InputStream stream : streams) {
			assertThrows(Exception.class, () -> stream.read());
		}
	}

	private static Object field(Object object, String name) throws ReflectiveOperationException {
		// Looks the field up on DLFontInstallerActivity itself, because getDeclaredField does not
		// search superclasses and the fields are private there.
		Field field = DLFontInstallerActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
