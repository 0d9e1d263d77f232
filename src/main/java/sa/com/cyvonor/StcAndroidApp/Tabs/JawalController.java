/*
 * Shows the MainScreen web page through WebViewControllerUsesLogin, giving only its page path; the
 * class adds no other behavior.
 */
package sa.com.cyvonor.StcAndroidApp.Tabs;

import sa.com.cyvonor.StcAndroidApp.STCAppActivity;
import sa.com.cyvonor.StcAndroidApp.WebViewControllerUsesLogin;

public class JawalController extends WebViewControllerUsesLogin
{
	public JawalController(STCAppActivity mainActivity)
	{
		super(mainActivity, "WebPages/MainScreen/index.html");
	}
}
