package sa.com.cyvonor.StcAndroidApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the device does and plays the pages' part: a page's clientapp:// navigation is
 * a call of its controller's shouldOverrideUrlLoading.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Test phone numbers; storeLogin pairs each with an account id.
	 */
	static final String LANDLINE = "0112345678", MOBILE = "0501234567", MOBILE2 = "0559876543";

	/**
	 * Set by start(); the helpers fail with a NullPointerException before it.
	 */
	STCAppActivity activity;

	STCAppActivity start() {
		return activity = Robolectric.setupActivity(STCAppActivity.class);
	}

	/** Stores a remembered login whose numbers are given as number, account id pairs. */
	void storeLogin(String... numbersAndAccounts) {
		// Builds "&phone=N&acc=A" per pair, then drops the leading '&'; storeLogin(LANDLINE, "L1")
		// stores "phone=0112345678&acc=L1". An odd argument count overruns the array at i + 1, and
		// no arguments make substring(1) throw.
		String stored = "";
		for (int i = 0; i < numbersAndAccounts.length; i += 2)
			stored += "&phone=" + numbersAndAccounts[i] + "&acc=" + numbersAndAccounts[i + 1];
		// commit() writes synchronously, so a start() right after reads these values.
		prefs().edit().putString("username", "501234567").putString("password", "pw")
				.putString("phoneNumbersDetails", stored.substring(1)).commit();
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("STCAppActivity", Context.MODE_PRIVATE);
	}

	TabHost.TabSpec tab(String tag) {
		return shadowOf(activity.getTabHost()).getSpecByTag(tag);
	}

	WebView web(String tag) {
		return (WebView) shadowOf(tab(tag)).getContentView();
	}

	WebViewController controller(String tag) {
		return (WebViewController) shadowOf(web(tag)).getWebViewClient();
	}

	/** The tab's page navigates to url; true when the app keeps it from loading. */
	boolean pageSends(String tag, String url) {
		// Returns the app's own answer, without loading anything itself.
		return controller(tag).shouldOverrideUrlLoading(web(tag), url);
	}

	LoginViewController login() {
		return activity.loginViewController;
	}

	boolean loginPageSends(String url) {
		// login() stays null until the app opens its login dialog, so this needs a prior request
		// that opens it.
		return login().shouldOverrideUrlLoading(login().webView, url);
	}

	static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	static String loginPage(String query) {
		return "file:///android_asset/WebPages/Login/index.html?" + query;
	}

	/** Plays a back key press on the view through the key listener that the app set on it. */
	static boolean pressBack(View view) {
		// The listener has no public getter, so it is read from View's private fields; a view with
		// no key listener set ends in a NullPointerException. Only an ACTION_UP event is sent.
		Object listenerInfo = ReflectionHelpers.getField(view, "mListenerInfo");
		View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
		return listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as the work posted by dialog clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
