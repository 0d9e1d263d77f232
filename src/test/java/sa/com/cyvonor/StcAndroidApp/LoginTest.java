package sa.com.cyvonor.StcAndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {
	/**
	 * URL-encoded, the username decodes to a"b\c and the password to p&w, so quotes, backslashes
	 * and ampersands are all tested. Callers append the rememberLoginInfo value and the number
	 * list.
	 */
	static final String LOGIN_INFO = "clientapp://setLoginInfo?username=a%22b%5Cc&password=p%26w&rememberLoginInfo=";

	String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	int reloads(String tag) {
		// Counts reload() calls on the tab, showing which tabs the app refreshed.
		return shadowOf(web(tag)).getReloadInvocations();
	}

	@Test
	public void loginRequestWithoutPasswordOpensTheLoginPageForTheType() {
		start();
		// With no stored password, the tab first gets the auth headers and the login dialog opens.
		// Because the license has not been accepted, the query carries
		// LicenseAgreementAccepted=false.
		assertTrue(pageSends("JawalTab", "clientapp://reuqestLoginInfo"));
		assertTrue(lastUrl(web("JawalTab")).startsWith("javascript:setClientAuthHttpHeaders('STCWS "));
		assertTrue(login().loginScreenDialog.isShowing());
		assertEquals(loginPage("lang=en&webPageFunction=LoginAndChooseMobile&LicenseAgreementAccepted=false"), lastUrl(login().webView));

		// Once the license is accepted, that parameter drops out of the query.
		prefs().edit().putBoolean("LicenseAgreementAccepted", true).commit();
		pageSends("HatifTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Landline");
		assertEquals(loginPage("lang=en&webPageFunction=LoginAndChooseLandline"), lastUrl(login().webView));
		pageSends("SettingsTab", "clientapp://Login");
		assertEquals(loginPage("lang=en&webPageFunction=LoginOnly"), lastUrl(login().webView));
	}

	@Test
	public void knownLoginAnswersWithTheOnlyNumberOfTheTypeAndStoresItsIndexInTheFullList() {
		// LANDLINE sits at index 0 and MOBILE at index 1 of the full list.
		storeLogin(LANDLINE, "L1", MOBILE, "M1");
		start();
		pageSends("JawalTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Mobile");
		assertEquals("javascript:loginInfoReceived(\"501234567\",\"pw\",\"0501234567\",\"M1\",false)", lastUrl(web("JawalTab")));
		// The stored index is the position in the whole list, so the only mobile gives 1, not 0.
		assertEquals(1, prefs().getInt("indexOfMobilePhoneToManage", -1));
		pageSends("HatifTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Landline");
		assertEquals("javascript:loginInfoReceived(\"501234567\",\"pw\",\"0112345678\",\"L1\",false)", lastUrl(web("HatifTab")));
		assertEquals(0, prefs().getInt("indexOfLandlinePhoneToManage", -1));
		// A plain Login with a stored password opens no dialog.
		pageSends("SettingsTab", "clientapp://Login");
		assertNull(activity.loginViewController);
	}

	@Test
	public void severalNumbersOfTheTypeOpenTheChooserWhoseChoiceAnswers() {
		storeLogin(LANDLINE, "L1", MOBILE, "M1", MOBILE2, "M2");
		start();
		pageSends("JawalTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Mobile");
		// With two mobiles the chooser gets all three numbers, joined by dots, and the choice
		// below indexes that full list.
		assertEquals(loginPage("lang=en&webPageFunction=ChooseMobileNumToManage&&phoneNumbersList=0112345678.0501234567.0559876543"), lastUrl(login().webView));
		assertTrue(loginPageSends("clientapp://setMobileToManage?indexInPhoneNumbersList=2"));
		// The last argument is true here, after a choice, and false when the app picks the only
		// number by itself.
		assertEquals("javascript:loginInfoReceived(\"501234567\",\"pw\",\"0559876543\",\"M2\",true)", lastUrl(web("JawalTab")));
		assertEquals(2, prefs().getInt("indexOfMobilePhoneToManage", -1));
		assertFalse(login().loginScreenDialog.isShowing());
	}

	@Test
	public void noNumberOfTheTypeAlertsAndTellsThePage() {
		storeLogin(MOBILE, "M1");
		start();
		// The account holds only a mobile, so a landline request shows an alert and tells the page
		// it has no login.
		pageSends("HatifTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Landline");
		assertEquals("There is no landline number under this account.", alertMessage());
		assertEquals("javascript:loginInfoNotAvailabe()", lastUrl(web("HatifTab")));
	}

	@Test
	public void rememberedLoginIsStoredAndAnswersTheAskingTab() {
		start();
		pageSends("JawalTab", "clientapp://reuqestLoginInfo");
		// Both indices are -1, so the app picks the single mobile, at index 1.
		assertTrue(loginPageSends(LOGIN_INFO + "true&indexOfMobilePhoneToManage=-1&indexOfLandLineToManage=-1&phone=0112345678&acc=L1&phone=0501234567&acc=M1"));
		// The values reach the page escaped for double-quoted strings.
		assertEquals("javascript:loginInfoReceived(\"a\\\"b\\\\c\",\"p&w\",\"0501234567\",\"M1\",false)", lastUrl(web("JawalTab")));
		// The values are stored unescaped; escaping applies only to the javascript: call.
		assertEquals("a\"b\\c", prefs().getString("username", null));
		assertEquals("p&w", prefs().getString("password", null));
		assertTrue(prefs().getBoolean("LicenseAgreementAccepted", false));
		assertEquals("phone=0112345678&acc=L1&phone=0501234567&acc=M1", prefs().getString("phoneNumbersDetails", null));
		assertEquals(1, prefs().getInt("indexOfMobilePhoneToManage", -1));
		assertEquals(1, reloads("SettingsTab"));
		assertFalse(login().loginScreenDialog.isShowing());

		// A fresh activity reads the remembered login back into its fields, keeping the stored
		// order of the numbers.
		activity = Robolectric.setupActivity(STCAppActivity.class);
		assertEquals("p&w", activity.password);
		assertEquals("M1", activity.phoneNumbersDetails.get(1).accountId);
		assertEquals("0501234567", activity.phoneNumbersDetails.get(1).number);
	}

	@Test
	public void loginNotRememberedKeepsThePasswordOnlyInMemoryWithTheChosenNumber() {
		start();
		pageSends("HatifTab", "clientapp://reuqestLoginInfo?PhoneToManageType=Landline");
		// With rememberLoginInfo=false and indexOfLandLineToManage=2, the answer uses entry 2
		// (0113333333, L2). The password stays in memory only, and the license flag is not stored.
		loginPageSends(LOGIN_INFO + "false&indexOfMobilePhoneToManage=-1&indexOfLandLineToManage=2&phone=0501234567&acc=M1&phone=0112345678&acc=L1&phone=0113333333&acc=L2");
		assertEquals("javascript:loginInfoReceived(\"a\\\"b\\\\c\",\"p&w\",\"0113333333\",\"L2\",true)", lastUrl(web("HatifTab")));
		assertEquals("p&w", activity.password);
		assertNull(prefs().getString("password", null));
		assertFalse(prefs().getBoolean("LicenseAgreementAccepted", false));
	}

	@Test
	public void loginWithNoNumberAlertsAndLogsOut() {
		start();
		pageSends("SettingsTab", "clientapp://Login");
		// A login whose list has no number ends in an alert, and the password is dropped from both
		// memory and preferences.
		loginPageSends(LOGIN_INFO + "true&indexOfMobilePhoneToManage=-1&indexOfLandLineToManage=-1");
		assertEquals("There is no postpaid number under this account.", alertMessage());
		assertNull(activity.password);
		assertNull(prefs().getString("password", null));
	}

	@Test
	public void cancelledLoginClosesTheDialogAndTellsTheTab() {
		start();
		pageSends("JawalTab", "clientapp://reuqestLoginInfo");
		// On the login page the back key is handed to the page as onBackKeyPressed(false); the
		// page then reports loginCanceled.
		assertTrue(pressBack(login().webView));
		assertEquals("javascript:onBackKeyPressed(false)", lastUrl(login().webView));
		assertTrue(loginPageSends("clientapp://loginCanceled"));
		assertFalse(login().loginScreenDialog.isShowing());
		assertEquals("javascript:loginInfoNotAvailabe()", lastUrl(web("JawalTab")));
	}

	@Test
	public void choosingAnotherNumberStoresItAndReloadsTheTab() {
		storeLogin(MOBILE, "M1", LANDLINE, "L1", "0113333333", "L2");
		start();
		assertTrue(pageSends("HatifTab", "clientapp://choosePhoneToManage?PhoneToManageType=Landline"));
		// choosePhoneToManage opens the chooser with the numbers in stored order, even though a
		// landline is already known.
		assertEquals(loginPage("lang=en&webPageFunction=ChooseLandlineNumToManage&&phoneNumbersList=0501234567.0112345678.0113333333"), lastUrl(login().webView));
		loginPageSends("clientapp://setLandlineToManage?indexInPhoneNumbersList=2");
		assertEquals(2, prefs().getInt("indexOfLandlinePhoneToManage", -1));
		assertEquals(1, reloads("HatifTab"));
		assertFalse(login().loginScreenDialog.isShowing());

		// A second chooser is left through BackKeyPressNotProcessed from the login page, which
		// closes the dialog and loads nothing into the tab.
		String page = lastUrl(web("HatifTab"));
		pageSends("HatifTab", "clientapp://choosePhoneToManage?PhoneToManageType=Landline");
		loginPageSends("clientapp://BackKeyPressNotProcessed");
		assertFalse(login().loginScreenDialog.isShowing());
		assertEquals("a cancelled choice leaves the tab as it was", page, lastUrl(web("HatifTab")));
	}

	/**
	 * Group 1 captures the signature and group 2 the date.
	 */
	static final Pattern AUTH_CALL = Pattern.compile("javascript:setClientAuthHttpHeaders\\('STCWS CLIENT_ID_PLACEHOLDER:(.+)','(.+)'\\)");

	static void assertSignedAuthHeaders(WebView webView) throws Exception {
		Matcher call = AUTH_CALL.matcher(lastUrl(webView));
		assertTrue(lastUrl(webView), call.matches());
		// The date must be an English, GMT, HTTP-style date; format(parse(x)) gives back x only
		// when x is written exactly in that pattern.
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		httpDate.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		assertEquals(call.group(2), httpDate.format(httpDate.parse(call.group(2))));
		// Recomputes HMAC-SHA1 over the date's bytes with the key the test expects, Base64-encoded
		// without line breaks, and compares it to the signature the app sent.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("SECRET_KEY_PLACEHOLDER".getBytes(), "HmacSHA1"));
		assertEquals(Base64.encodeToString(mac.doFinal(call.group(2).getBytes()), Base64.NO_WRAP), call.group(1));
	}

	@Test
	public void authHeadersGoToTheTabsAndTheLoginPageSignedWithTheirDate() throws Exception {
		start();
		assertTrue(pageSends("JawalTab", "clientapp://requestClientAuthHeaders"));
		assertSignedAuthHeaders(web("JawalTab"));
		pageSends("SettingsTab", "clientapp://Login");
		// Robolectric's WebView fires no page events, so the test calls onPageFinished itself;
		// finishing the login page sends it signed headers.
		login().onPageFinished(login().webView, lastUrl(login().webView));
		assertSignedAuthHeaders(login().webView);
		// Makes the login WebView's last URL a bundled Login page before that page asks for
		// headers.
		login().webView.loadUrl(loginPage("lang=en"));
		assertTrue(loginPageSends("clientapp://requestClientAuthHeaders"));
		assertSignedAuthHeaders(login().webView);
	}

	@Test
	public void logoutForgetsOnlyThePasswordAndReloadsTheSettingsAndTheAskingTab() {
		storeLogin(MOBILE, "M1");
		start();
		pageSends("JawalTab", "clientapp://reuqestLoginInfo");
		// Logout forgets only the password: the username, the number list and the stored index
		// survive, and both the settings tab and the tab that asked are reloaded.
		assertTrue(pageSends("SettingsTab", "clientapp://Logout"));
		assertNull(activity.password);
		assertNull(prefs().getString("password", null));
		assertEquals("501234567", prefs().getString("username", null));
		assertEquals("phone=0501234567&acc=M1", prefs().getString("phoneNumbersDetails", null));
		assertEquals(0, prefs().getInt("indexOfMobilePhoneToManage", -1));
		assertEquals(1, reloads("SettingsTab"));
		assertEquals(1, reloads("JawalTab"));

		controller("JawalTab").loadHomePage();
		// InvalidUsernameOrPass reloads the tab once more, so the count reaches 2.
		assertTrue(pageSends("JawalTab", "clientapp://InvalidUsernameOrPass"));
		assertEquals(2, reloads("JawalTab"));
	}

	@Test
	public void settingsPageIsFilledWithTheLoginState() {
		start();
		controller("SettingsTab").onPageFinished(web("SettingsTab"), null);
		// With nothing stored, fillAppSettings is called without arguments.
		assertEquals("javascript:fillAppSettings()", lastUrl(web("SettingsTab")));

		storeLogin(LANDLINE, "L1", MOBILE, "M1");
		prefs().edit().putInt("indexOfMobilePhoneToManage", 1).putInt("indexOfLandlinePhoneToManage", 0).commit();
		start();
		controller("SettingsTab").onPageFinished(web("SettingsTab"), null);
		// The arguments are the username, the mobile and landline indices, and the numbers joined
		// by '&'. The last one is "OneTimePass" while a mobile index is set and "MainAccount" once
		// it is -1, as the next call shows.
		assertEquals("javascript:fillAppSettings(\"501234567\",1,0,\"0112345678&0501234567\",\"OneTimePass\")", lastUrl(web("SettingsTab")));
		activity.indexOfMobilePhoneToManage = -1;
		controller("SettingsTab").onPageFinished(web("SettingsTab"), null);
		assertEquals("javascript:fillAppSettings(\"501234567\",-1,0,\"0112345678&0501234567\",\"MainAccount\")", lastUrl(web("SettingsTab")));
	}

	@Test
	public void loginAwareTabDropsAppCallsFromOtherPages() {
		start();
		// After the tab leaves its bundled page, the call still returns true, but nothing is
		// loaded and no dialog opens.
		web("JawalTab").loadUrl("https://example.com/");
		assertTrue(pageSends("JawalTab", "clientapp://reuqestLoginInfo"));
		assertEquals("https://example.com/", lastUrl(web("JawalTab")));
		assertNull(activity.loginViewController);
	}
}
