/*
 * Checks the app shell apart from login: the five tabs and their bundled pages in the system
 * language, the language switch, assets served for URLs that carry a query, page alerts and
 * confirms, picking a number from the contacts, mail and phone links, the back key and the exit
 * menu item. Tests reach the app through the AppTestBase helpers and Robolectric shadows, and fake
 * the contacts provider where it is needed.
 */
package sa.com.cyvonor.StcAndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowJsResult;

public class STCAppActivityTest extends AppTestBase {
	/**
	 * TAGS and PAGES line up by index. PAGES has one more entry, Login, which only the asset test
	 * uses, because assertTabs stops at TAGS.length.
	 */
	static final String[] TAGS = {"JawalTab", "HatifTab", "SettingsTab", "OfficesTab", "CallUsTab"};
	static final String[] PAGES = {"MainScreen", "Hatif", "AppSettings", "OfficeLocations", "ContactUs", "Login"};

	/**
	 * Labels come in TAGS order; JawalTab must be the open tab, and each page must carry the
	 * language in its query.
	 */
	void assertTabs(String lang, String... labels) {
		assertEquals("JawalTab", shadowOf(activity.getTabHost()).getCurrentTabSpec().getTag());
		for (int i = 0; i < TAGS.length; i++) {
			assertEquals(labels[i], shadowOf(tab(TAGS[i])).getIndicatorLabel());
			assertEquals("file:///android_asset/WebPages/" + PAGES[i] + "/index.html?lang=" + lang, lastUrl(web(TAGS[i])));
		}
		assertEquals(lang, prefs().getString("lang", null));
	}

	@Test
	public void startsWithFiveTabsInTheSystemLanguageAndStoresIt() {
		start();
		assertTabs("en", "Mobile", "Landline", "Settings", "Offices", "Call Us");
	}

	@Test
	@Config(qualifiers = "ar")
	public void arabicSystemGivesArabicTabsAndDialogButtons() {
		start();
		assertTabs("ar", "الجوال", "الهاتف", "الإعدادات", "الفروع", "اتصل بنا");
		// A confirm is raised only to read the dialog's button texts; its JsResult has no receiver
		// because the result is never read.
		shadowOf(web("OfficesTab")).getWebChromeClient().onJsConfirm(web("OfficesTab"), null, "?", new JsResult(null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("موافق", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("إلغاء", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void switchLangStoresTheOtherLanguageAndStartsTheAppAnew() {
		start();
		// SwitchLang finishes the activity and starts it again. Building from that intent gives
		// Arabic, since this test's system language is English.
		assertTrue(pageSends("SettingsTab", "clientapp://SwitchLang"));
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		activity = Robolectric.buildActivity(STCAppActivity.class, restart).setup().get();
		assertTabs("ar", "الجوال", "الهاتف", "الإعدادات", "الفروع", "اتصل بنا");
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// InputStream.transferTo needs Java 9 or later.
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void bundledPagesWithAQueryAreServedFromTheAssets() throws IOException {
		start();
		// A tab controller and a fresh LoginViewController must behave alike: every bundled page
		// asked for with a query comes back as text/html containing onBackKeyPressed. A URL with
		// no query, another scheme or an unknown page gets null, which leaves loading to the
		// WebView.
		for (WebViewClient client : new WebViewClient[] {controller("JawalTab"), new LoginViewController(activity)}) {
			for (String page : PAGES) {
				WebResourceResponse response = client.shouldInterceptRequest(null, "file:///android_asset/WebPages/" + page + "/index.html?lang=ar");
				assertEquals("text/html", response.getMimeType());
				assertTrue(read(response.getData()).contains("onBackKeyPressed"));
			}
			assertNull(client.shouldInterceptRequest(null, "file:///android_asset/WebPages/Login/index.html"));
			assertNull(client.shouldInterceptRequest(null, "https://example.com/index.html?lang=en"));
			assertNull(client.shouldInterceptRequest(null, "file:///android_asset/WebPages/None/index.html?lang=en"));
		}
	}

	@Test
	public void pageAlertsAndConfirmsAreAnsweredThroughTheAppDialog() {
		start();
		WebView page = web("CallUsTab");
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		boolean[] confirmed = new boolean[1];
		// Records getResult(), so an alert's confirmation shows up as true.
		JsResult.ResultReceiver receiver = result -> confirmed[0] = result.getResult();

		assertTrue(chrome.onJsAlert(page, null, "Hello", new JsResult(receiver)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the looper, so idle() runs it before the check.
		idle();
		assertTrue(confirmed[0]);

		confirmed[0] = false;
		chrome.onJsAlert(page, null, "Again", new JsResult(receiver));
		// cancel() stands for the back key; for an alert it still confirms.
		dialog.cancel();
		idle();
		assertTrue("the back key confirms an alert", confirmed[0]);

		JsResult confirm = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(page, null, "Sure?", confirm));
		AlertDialog confirmDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(confirmDialog).getMessage().toString());
		assertEquals("Cancel", confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The shadow records the cancel() call on the confirm's result.
		assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

		JsResult backed = new JsResult(receiver);
		chrome.onJsConfirm(page, null, "Sure?", backed);
		confirmDialog.cancel();
		idle();
		assertTrue("the back key cancels a confirm", ((ShadowJsResult) Shadow.extract(backed)).wasCancelled());
	}

	/** The device's contacts: every query answers one row with the given number. */
	static void deviceContactsHold(String number) {
		// Registers a provider under the contacts authority whose every query returns one row,
		// whatever the URI.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER});
				cursor.addRow(new Object[] {number});
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	@Test
	public void numberPickedFromTheContactsFillsTheAskingPage() {
		deviceContactsHold("050 123 4567");
		start();
		assertTrue(pageSends("JawalTab", "clientapp://requestMobileNumberFromContatcs?elementToFillId=num"));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_URI, pick.getData());
		// Delivers the pick result as if the contacts app returned the row's URI.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
		// The spaces in "050 123 4567" are gone from the number, and the elementToFillId value is
		// passed through unchanged.
		assertEquals("javascript:fillMobileNumberRequestedFromDeviceContatcs(\"0501234567\",\"num\")", lastUrl(web("JawalTab")));
	}

	@Test
	public void mailAndPhoneLinksOpenAnotherAppAndOtherUrlsLoad() {
		start();
		for (String link : new String[] {"mailto:support@example.com", "tel:8001234567"}) {
			// mailto and tel links are consumed and opened in another app with ACTION_VIEW.
			assertTrue(pageSends("CallUsTab", link));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(link), intent.getData());
		}
		// An https link returns false, so the WebView loads it itself and no activity starts.
		assertFalse(pageSends("CallUsTab", "https://example.com/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backKeyAsksTheBundledPageElseGoesBackInTheHistory() {
		start();
		WebView page = web("OfficesTab");
		// While a bundled page is open, the back key goes to the page even though history is
		// available.
		shadowOf(page).setCanGoBack(true);
		assertTrue(pressBack(page));
		assertEquals("javascript:onBackKeyPressed(true)", lastUrl(page));

		page.loadUrl("https://example.com/");
		// On any other page, the back key goes back in the WebView history.
		assertTrue(pressBack(page));
		assertEquals(1, shadowOf(page).getGoBackInvocations());

		// When the page reports the key unprocessed, the app moves its task to the back.
		assertTrue(pageSends("OfficesTab", "clientapp://BackKeyPressNotProcessed"));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void exitMenuItemFinishesTheApp() {
		start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.exist_app));
		assertTrue(activity.isFinishing());
	}
}
