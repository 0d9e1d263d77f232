/*
 * Shows the Hatif web page through WebViewControllerUsesLogin, giving only its page path and no
 * behavior of its own.
 */
package sa.com.cyvonor.StcAndroidApp.Tabs;

import sa.com.cyvonor.StcAndroidApp.STCAppActivity;
import sa.com.cyvonor.StcAndroidApp.WebViewControllerUsesLogin;

public class HatifController extends WebViewControllerUsesLogin
{
	public HatifController(STCAppActivity mainActivity)
	{
		super(mainActivity, "WebPages/Hatif/index.html");
	}
}
