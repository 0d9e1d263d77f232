package sa.com.cyvonor.StcAndroidApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class LoginViewController extends WebViewClient {
	STCAppActivity tabBarController;
	WebView webView;
	Dialog loginScreenDialog;
	/**
	 * Set by each showLogInScreenWithFunction call; the setLoginInfo branch reads it to decide
	 * whether to report a phone type, and which one.
	 */
	String webPageFunction;

	public LoginViewController(STCAppActivity mainActivity) {
		tabBarController = mainActivity;
	}

	public void showLogInScreenWithFunction(String loginPageFunction) {
		webPageFunction = loginPageFunction;

		// The dialog and WebView are built only on the first call and reused afterwards; the page
		// load below runs on every call.
		if (loginScreenDialog == null) {
			loginScreenDialog = new Dialog(tabBarController, R.style.LoginDialog);
			
			webView = new WebView(tabBarController);
			webView.setWebViewClient(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.getSettings().setBuiltInZoomControls(false);

			webView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean consumed = false;

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (event.getRepeatCount() == 0) {
								webView.loadUrl("javascript:onBackKeyPressed(false)");
								consumed = true;
							}
						}
					}

					return consumed;
				}});
			
			webView.setWebChromeClient(new WebChromeClient() {
				// Alerts and confirms go to the activity's popups; returning true means the
				// JsResult is completed there.
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result) {

					tabBarController.showJavaScriptAlertPopup(message, result);

					return true;
				}

				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					tabBarController.showJavaScriptConfirmPopup(message, result);	
					return true;
				}
			});

			loginScreenDialog.setContentView(webView);
		}

		String homePageRelativePath = "WebPages/Login/index.html";
		String queryString = "?lang=" + tabBarController.lang + "&webPageFunction=" + loginPageFunction;

		// Phone-choosing functions get the current list appended, so numbers 0501 and 0502 become
		// phoneNumbersList=0501.0502. Other functions flag the page while the license agreement is
		// not yet accepted in preferences.
		if (loginPageFunction.equals("ChooseMobileNumToManage") || loginPageFunction.equals("ChooseLandlineNumToManage")) {
			queryString += ("&" + composePhoneNumbersList());
		} else {
			boolean licenseAgreementAccepted = tabBarController.getPreferences(tabBarController.MODE_PRIVATE).getBoolean("LicenseAgreementAccepted", false);
			if (licenseAgreementAccepted == false)
				queryString += ("&" + "LicenseAgreementAccepted=false");
		}

		webView.loadUrl("file:///android_asset/" + homePageRelativePath + queryString);
		
		loginScreenDialog.show();
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		final String fileUrlPrefix = "file:///android_asset";

		WebResourceResponse response = null;

		if (url.indexOf(fileUrlPrefix) == 0 && url.contains("?")){
			// Strip the prefix together with the following slash to get the asset path
			url = url.substring(fileUrlPrefix.length() + 1, url.length());
			url = url.substring(0, url.indexOf("?"));

			try {
				InputStream is = tabBarController.getAssets().open(url);
				response = new WebResourceResponse("text/html", "UTF-8", is);
			} catch (IOException e) {
			}
		}

		return response;
	}

	public void onPageFinished(WebView view, String url) {
		// Auth headers are applied again after every page load; the page can also ask for them
		// through requestClientAuthHeaders.
		WS_AuthorizationHeader.setClientAuthHeaders(webView);
	}

	String composePhoneNumbersList() {
		StringBuilder phoneNubmersList = new StringBuilder(100);

		// Joins the numbers with dots in list order, with no dot after the last. The activity's
		// phoneNumbersDetails must be non-null here.
		for (int i = 0; i < tabBarController.phoneNumbersDetails.size(); i++) {
			PhoneNumberDetails phoneDetails = tabBarController.phoneNumbersDetails.get(i);
			phoneNubmersList.append(phoneDetails.number);
			if (i != (tabBarController.phoneNumbersDetails.size() - 1))
				phoneNubmersList.append(".");
		}

		return "&phoneNumbersList=" + phoneNubmersList.toString();
	}

	/**
	 * Returns true only for URLs that match none of the commands below, letting the WebView load
	 * them. Every handled command returns false, so it is never navigated to.
	 */
	protected boolean shouldStartLoadingUrl(String url) {
		SharedPreferences settings = tabBarController.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit() ;

		String methodUrl = "clientapp://loginCanceled";
		boolean shouldStartLoading = false;

		if (url.equals(methodUrl) || url.equals("clientapp://BackKeyPressNotProcessed")) {
			loginScreenDialog.dismiss();

			// A cancel is reported to the requester only when it asked for a login, not when it
			// asked for a phone choice.
			if (tabBarController.requesterWebViewControllerAskedToChoosePhoneToManage == false && 
				tabBarController.requesterWebViewController != null)
				tabBarController.requesterWebViewController.loginInfoNotAvailabe();

		} else if (url.equals((methodUrl = "clientapp://requestClientAuthHeaders"))) {
			WS_AuthorizationHeader.setClientAuthHeaders(webView);
		} else if (url.startsWith((methodUrl = "clientapp://setLoginInfo"))) {
			// Skips the command and the single separator after it. Parameters are positional:
			// username, password, rememberLoginInfo, the two indexes, then phone/acc pairs from
			// index 5. For example,
			// ?username=a&password=b&rememberLoginInfo=true&indexOfMobilePhoneToManage=0&indexOfLandLineToManage=0&phone=0501&acc=7
			// yields seven parts and one phone.
			String queryString = url.substring(methodUrl.length() + 1);

			String[] parameters = queryString.split("&");

			try {
				tabBarController.username = URLDecoder.decode(parameters[0].substring("username=".length()), "utf-8");
				tabBarController.password = URLDecoder.decode(parameters[1].substring("password=".length()), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// On a decode failure the command still counts as handled, and the dialog stays
				// open.
				return true;
			}

			boolean rememberLoginInfo = Boolean.parseBoolean(parameters[2].substring("rememberLoginInfo=".length()));
			tabBarController.indexOfMobilePhoneToManage = Integer.parseInt(parameters[3].substring("indexOfMobilePhoneToManage=".length()));
			tabBarController.indexOfLandlinePhoneToManage = Integer.parseInt(parameters[4].substring("indexOfLandLineToManage=".length()));

			ArrayList<PhoneNumberDetails> phoneNumbersDetails = tabBarController.phoneNumbersDetails;

			// An existing list is cleared and refilled in place, so anything else holding it sees
			// the new numbers.
			if (phoneNumbersDetails == null) {
				phoneNumbersDetails = new ArrayList<PhoneNumberDetails>(20);
				tabBarController.phoneNumbersDetails = phoneNumbersDetails;
			} else
				phoneNumbersDetails.clear();

			// Fewer than six parameters means no phone pairs came back; the user is alerted and
			// logged out, and this branch does not dismiss the dialog.
			if (parameters.length >= 6) {
				for (int i = 5; i < parameters.length; i+=2) {
					String parameter = parameters[i];

					PhoneNumberDetails phoneDetails = new PhoneNumberDetails();
					phoneDetails.number = parameter.substring("phone=".length());
					phoneDetails.accountId = parameters[i+1].substring("acc=".length());
					phoneNumbersDetails.add(phoneDetails);
				}

				if (rememberLoginInfo)
					saveLoginInfo();
				else {
					// Without remember, only the stored password is cleared; the stored username
					// stays.
					settingsEditor.putString("password", null);
					settingsEditor.commit();
				}

				if (webPageFunction.equals("LoginOnly") == false) {
					// Any function other than LoginOnly and LoginAndChooseMobile is reported as
					// Landline.
					String phoneType = (webPageFunction.equals("LoginAndChooseMobile")) ? "Mobile" : "Landline";
					tabBarController.loginInfoReceived(phoneType);
				}

				// Reloads the settings page, if it has been created, so it shows the new login
				// state.
				if (tabBarController.appSettingsViewController.webView != null)
					tabBarController.appSettingsViewController.webView.reload();
				
				loginScreenDialog.dismiss();
			} else {
				tabBarController.showAlertMessage(tabBarController.getString(R.string.NoPostpaidNumberExistUnderAccount));
				tabBarController.logOut();
			}

		} else if (url.startsWith((methodUrl = "clientapp://setMobileToManage"))) {
			String queryString = url.substring(methodUrl.length() + 1);
			// The chosen index is saved at once, so setMobileToManage?indexInPhoneNumbersList=2
			// stores 2. Then either the requesting page reloads or login completion is signalled
			// for Mobile.
			tabBarController.indexOfMobilePhoneToManage = Integer.parseInt(queryString.substring("indexInPhoneNumbersList=".length()));
			settingsEditor.putInt("indexOfMobilePhoneToManage", tabBarController.indexOfMobilePhoneToManage);
			settingsEditor.commit();

			if (tabBarController.requesterWebViewControllerAskedToChoosePhoneToManage)
				tabBarController.requesterWebViewController.webView.reload();
			else
				tabBarController.loginInfoReceived("Mobile");

			loginScreenDialog.dismiss();

		} else if (url.startsWith((methodUrl = "clientapp://setLandlineToManage"))) {
			String queryString = url.substring(methodUrl.length() + 1);
			tabBarController.indexOfLandlinePhoneToManage = Integer.parseInt(queryString.substring("indexInPhoneNumbersList=".length()));
			settingsEditor.putInt("indexOfLandlinePhoneToManage", tabBarController.indexOfLandlinePhoneToManage);
			settingsEditor.commit();

			if (tabBarController.requesterWebViewControllerAskedToChoosePhoneToManage)
				tabBarController.requesterWebViewController.webView.reload();
			else
				tabBarController.loginInfoReceived("Landline");

			loginScreenDialog.dismiss();
		} else {
			shouldStartLoading = true;
		}

		return shouldStartLoading;
	}

	/**
	 * Writes credentials, both indexes and the serialized phone list in one commit, and marks the
	 * license agreement as accepted.
	 */
	void saveLoginInfo() {
		SharedPreferences settings = tabBarController.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit() ;

		settingsEditor.putString("username", tabBarController.username);
		settingsEditor.putString("password", tabBarController.password);
		settingsEditor.putBoolean("LicenseAgreementAccepted", true);
		settingsEditor.putInt("indexOfMobilePhoneToManage", tabBarController.indexOfMobilePhoneToManage);
		settingsEditor.putInt("indexOfLandlinePhoneToManage", tabBarController.indexOfLandlinePhoneToManage);
		settingsEditor.putString("phoneNumbersDetails", PhoneNumberDetails.serializeArray(tabBarController.phoneNumbersDetails));

		settingsEditor.commit();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Inverts the decision, so handled commands stop navigation.
		return !shouldStartLoadingUrl(url);
	}
}
