/*
 * Launches the app the way the home screen does: it reads the package's launch intent, loads the
 * activity class that intent names and runs it through Robolectric's full setup. It then prints
 * the open tab's tag, its label and its page's last loaded URL. It asserts nothing, so it fails
 * only if startup throws.
 */
package sa.com.cyvonor.StcAndroidApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the device would (Robolectric plays the device) and prints the open tab and
 * its page. Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// asSubclass throws a ClassCastException when the launch class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The cast requires the launch activity to be a TabActivity.
		TabActivity activity = (TabActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		TabHost.TabSpec tab = shadowOf(activity.getTabHost()).getCurrentTabSpec();
		WebView page = (WebView) shadowOf(tab).getContentView();
		System.out.println("open tab: " + tab.getTag() + " (" + shadowOf(tab).getIndicatorLabel() + ")");
		System.out.println("page: " + shadowOf(page).getLastLoadedUrl());
	}
}
