/*
 * Shows the contact-us web page by passing its page path to WebViewController, with no behavior
 * added.
 */
package sa.com.cyvonor.StcAndroidApp.Tabs;

import sa.com.cyvonor.StcAndroidApp.STCAppActivity;
import sa.com.cyvonor.StcAndroidApp.WebViewController;

public class ContactUsController extends WebViewController
{
	public ContactUsController(STCAppActivity mainActivity)
	{
		super(mainActivity, "WebPages/ContactUs/index.html");
	}
}
