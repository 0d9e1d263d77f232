/*
 * Shows the OfficeLocations web page through the plain WebViewController, giving only its page
 * path and adding nothing else.
 */
package sa.com.cyvonor.StcAndroidApp.Tabs;

import sa.com.cyvonor.StcAndroidApp.STCAppActivity;
import sa.com.cyvonor.StcAndroidApp.WebViewController;

public class OfficesLocationController extends WebViewController
{
	public OfficesLocationController(STCAppActivity mainActivity)
	{
		super(mainActivity, "WebPages/OfficeLocations/index.html");
	}
}
