package sa.com.cyvonor.StcAndroidApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class STCAppActivityTest {
	static final String[] TAGS = {"JawalTab", "HatifTab", "SettingsTab", "OfficesTab", "CallUsTab"};
	static final String[] PAGES = {"MainScreen", "Hatif", "AppSettings", "OfficeLocations", "ContactUs"};

	STCAppActivity activity;

	STCAppActivity start() {
		return activity = Robolectric.setupActivity(STCAppActivity.class);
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

	String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	void assertTabs(String lang, String... labels) {
		for (int i = 0; i < TAGS.length; i++) {
			assertEquals(labels[i], shadowOf(tab(TAGS[i])).getIndicatorLabel());
			assertEquals("file:///android_asset/WebPages/" + PAGES[i] + "/index.html?lang=" + lang, lastUrl(web(TAGS[i])));
		}
	}

	@Test
	public void startsWithFiveTabsInTheSystemLanguageAndStoresIt() {
		start();
		assertEquals("JawalTab", shadowOf(activity.getTabHost()).getCurrentTabSpec().getTag());
		assertTabs("en", "Mobile", "Landline", "Settings", "Offices", "Call Us");
		assertEquals("en", prefs().getString("lang", null));
	}
}
