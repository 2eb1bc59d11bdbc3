/*
 * Host-side helpers shared with DLFontInstallerActivityTest. bindService registers a binder under
 * the service's component so that the activity's later bind receives it; it must come before the
 * activity is set up. waitUntilFinished pumps the main looper from the test thread while the
 * install runs on its own thread.
 */
package jp.co.welrirel.android.dlfont.TA_koigokoro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import jp.co.welrirel.android.downloadfont.DLFontService.DLFontStandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: it does the host's part for one run of the app under Robolectric. It
 * binds the stand-in download-font service, launches DLFontInstallerActivity from the launcher
 * (with sleepTime and debugMode when given as -D properties), waits until the activity finishes,
 * prints the app's log and any toast, and destroys the activity.
 * Run: mvn -q test -Dtest=DLFontInstallerLauncher [-DsleepTime=ms] [-DdebugMode=true]
 */
@RunWith(RobolectricTestRunner.class)
public class DLFontInstallerLauncher {

	private static final String DLFONT_SERVICE_PACKAGE_NAME = "jp.co.welrirel.android.downloadfont";

	/**
	 * Ten minutes, far above the tests' 60 s wait, since this is a manual run.
	 */
	private static final long WAIT_LIMIT_MS = 10 * 60 * 1000;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		bindService(Robolectric.setupService(DLFontStandInService.class).onBind(new Intent()));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Extras are added only for properties that are set. Boolean.getBoolean is true only when
		// the property equals "true", ignoring case.
		if (null != System.getProperty("sleepTime")) launch.putExtra("sleepTime", Integer.getInteger("sleepTime"));
		if (null != System.getProperty("debugMode")) launch.putExtra("debugMode", Boolean.getBoolean("debugMode"));
		ActivityController<DLFontInstallerActivity> controller = Robolectric.buildActivity(DLFontInstallerActivity.class, launch).setup();

		System.out.println(waitUntilFinished(controller.get(), WAIT_LIMIT_MS) ? "finished" : "not finished after " + WAIT_LIMIT_MS + " ms");
		if (null != ShadowToast.getTextOfLatestToast()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	/**
	 * the host resolves the app's bind to the download font service app and hands it this binder
	 */
	static void bindService(IBinder binder) {
		// The shadow hands this binder to every bindService call that this application makes.
		ComponentName name = new ComponentName(DLFONT_SERVICE_PACKAGE_NAME, DLFontStandInService.class.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, binder);
	}

	/**
	 * runs the main looper until the activity finishes, at most limitMs
	 * @return whether it finished
	 */
	static boolean waitUntilFinished(DLFontInstallerActivity activity, long limitMs) throws InterruptedException {
		// Wall-clock deadline; the sleep below means the loop can overrun it by about 10 ms.
		long end = System.currentTimeMillis() + limitMs;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			// Runs whatever is queued on the main looper, so that work the activity posts there
			// can run and finish it. The sleep gives the install thread time between passes.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return activity.isFinishing();
	}
}
