package sa.com.cyvonor.StcAndroidApp.Tabs;

import android.webkit.WebView;

import java.util.ArrayList;

import sa.com.cyvonor.StcAndroidApp.PhoneNumberDetails;
import sa.com.cyvonor.StcAndroidApp.STCAppActivity;
import sa.com.cyvonor.StcAndroidApp.WebViewController;
import sa.com.cyvonor.StcAndroidApp.WebViewControllerUsesLogin;

public class AppSettingsViewController extends WebViewController
{
	public AppSettingsViewController(STCAppActivity mainActivity)
	{
		super(mainActivity, "WebPages/AppSettings/index.html");
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		String javaScriptCall;
		// With no password stored, fillAppSettings gets no arguments; otherwise it gets the
		// username, both managed indexes, the phone list and the account type.
		if(tabBarController.password == null)
		{
			javaScriptCall = "fillAppSettings()";
		}
		else
		{
			ArrayList<PhoneNumberDetails> phones = tabBarController.phoneNumbersDetails;
			StringBuilder phoneNubmersList = new StringBuilder(100);
			for(int i = 0; i < phones.size(); i ++)
			{
				PhoneNumberDetails phoneDetails = phones.get(i);
				phoneNubmersList.append(phoneDetails.number);
				// Numbers are joined with '&', so 0501 and 0502 give "0501&0502&" before the trim
				// below.
				phoneNubmersList.append("&");
			}
			// drop the trailing separator
			if(phoneNubmersList.length() > 0)
			{
				phoneNubmersList.deleteCharAt(phoneNubmersList.length() - 1);
			}
			
			boolean isOneTimePass = false;
			if(tabBarController.indexOfMobilePhoneToManage != -1)
			{
				PhoneNumberDetails mobileDetailsToManage = phones.get(tabBarController.indexOfMobilePhoneToManage);
				// The managed mobile counts as OneTimePass when it equals the username with a
				// leading zero, e.g. username 512 matches 0512; index -1 keeps MainAccount.
				isOneTimePass = ("0" + tabBarController.username).equals(mobileDetailsToManage.number);
			}
			String accountType = (isOneTimePass) ? "OneTimePass" : "MainAccount";
			// The username is escaped because it goes inside a quoted JavaScript string; the
			// indexes go in as bare numbers.
			javaScriptCall = "fillAppSettings(\"" + WebViewControllerUsesLogin.escapeJsString(tabBarController.username) + "\"," + tabBarController.indexOfMobilePhoneToManage + "," + tabBarController.indexOfLandlinePhoneToManage + ",\"" + phoneNubmersList + "\",\"" + accountType + "\")";
		}
		webView.loadUrl("javascript:" + javaScriptCall);
	}

	@Override
	protected boolean shouldStartLoadingUrl(String url)
	{
		boolean okToLoad;
		
		if(url.equals("clientapp://Logout"))
		{
			tabBarController.logOut();
			okToLoad = false;
		}
		else if(url.equals("clientapp://Login"))
		{
			tabBarController.requestLoginInfoForPhoneType(null, null);
			okToLoad = false;
		}
		else if(url.startsWith("clientapp://SwitchLang"))
		{
			tabBarController.switchLang();
			loadHomePage();
			okToLoad = false;
		}
		else
		{
			okToLoad = super.shouldStartLoadingUrl(url);
		}
		return okToLoad;
	}
}
