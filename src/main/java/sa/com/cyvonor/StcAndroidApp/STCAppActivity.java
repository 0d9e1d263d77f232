/*
 * Hosts five tabs whose content comes from controller objects, and answers the requests that their
 * pages send back through those controllers. On create it settles the interface language and reads
 * the saved login details and phone indices from its private preferences. It applies the locale
 * before building the tabs, so the tab labels come out in the chosen language. A login request
 * enters through requestLoginInfoForPhoneType and opens the login screen, or, when a password is
 * stored, passes into loginInfoReceived, which replies to the caller through setLoginInfo.
 * JavaScript alerts and confirms, contact picks and language switches also run through here, and
 * each pending request is kept in fields until it is answered.
 */
package sa.com.cyvonor.StcAndroidApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Locale;

import sa.com.cyvonor.StcAndroidApp.Tabs.AppSettingsViewController;
import sa.com.cyvonor.StcAndroidApp.Tabs.ContactUsController;
import sa.com.cyvonor.StcAndroidApp.Tabs.HatifController;
import sa.com.cyvonor.StcAndroidApp.Tabs.JawalController;
import sa.com.cyvonor.StcAndroidApp.Tabs.OfficesLocationController;

public class STCAppActivity extends TabActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Every preference this file reads or writes comes from this activity's own private file,
        // under the keys lang, username, password, the two index keys and phoneNumbersDetails.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        lang = settings.getString("lang", null);
		// On first run only, the language follows the system: a system language of "ar" gives
		// "ar", and any other, such as "fr", gives "en". The choice is saved, so later runs keep
		// it even if the system language changes.
		if(lang == null){
			String defaultSysLang = Locale.getDefault().getLanguage();
			if(defaultSysLang.startsWith("ar")){
				lang = "ar";
			}
			else{
				lang = "en";
			}
	        settingsEditor.putString("lang", lang);
	        settingsEditor.commit();
		}
		
		// This runs before setContentView and createTabs because both read strings and layouts
		// through the resources updated here. For example, lang "ar" on an "en" system gives
		// Arabic tab labels.
		if(!Locale.getDefault().getLanguage().equals(lang)){
    		setConfigurationLocale(lang);
        }
		
		username = settings.getString("username", null);
		password = settings.getString("password", null);
		// A value of -1 means no phone of that type has been chosen yet. loginInfoReceived then
		// takes the only one or asks the user to choose.
		indexOfMobilePhoneToManage = settings.getInt("indexOfMobilePhoneToManage", -1);
		indexOfLandlinePhoneToManage = settings.getInt("indexOfLandlinePhoneToManage", -1);
		phoneNumbersDetails = PhoneNumberDetails.createFromString(settings.getString("phoneNumbersDetails", null));

		
		setContentView(R.layout.main);
		
		createTabs();
	}
	
	void testCode(){
	}
	
	/**
	 * Holds "ar" or "en" after onCreate, and is appended as ?lang= to each tab's home page URL.
	 */
	public String lang="ar";
	
	/**
	 * The settings tab's controller; logOut and LoginViewController reload its web view.
	 */
	public AppSettingsViewController appSettingsViewController;
	
	/**
	 * Sets both the default locale and the resource configuration, which is what the
	 * Locale.getDefault() checks in onCreate and onCreateDialog compare against.
	 */
	void setConfigurationLocale(String lang){
		Locale locale = new Locale(lang); 
		Locale.setDefault(locale);
    	Configuration config = getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());	
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		showAlertMessage("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Each tab gets a tag, a localized label and icon, and a controller as its content factory.
	 * The settings controller is kept in a field because logOut reloads its page, and the first
	 * tab added is selected.
	 */
	void createTabs(){
        TabHost tabHost=getTabHost();
        
        Resources res = getResources();
        
        JawalController jawalCont = new JawalController(STCAppActivity.this);
        TabHost.TabSpec spec=tabHost.newTabSpec("JawalTab")
        		.setIndicator(getString(R.string.JawalTab), res.getDrawable(R.drawable.tabicon_jawal))
        		.setContent(jawalCont);
        tabHost.addTab(spec);
        
        HatifController hatifCont = new HatifController(STCAppActivity.this);
        spec=tabHost.newTabSpec("HatifTab")
        		.setIndicator(getString(R.string.HatifTab), res.getDrawable(R.drawable.tabicon_hatif))
        		.setContent(hatifCont);
        tabHost.addTab(spec);
        
        appSettingsViewController = new AppSettingsViewController(STCAppActivity.this);
        spec=tabHost.newTabSpec("SettingsTab")
        		.setIndicator(getString(R.string.SettingsTab), res.getDrawable(R.drawable.tabicon_app_settings))
        		.setContent(appSettingsViewController);
        tabHost.addTab(spec);
        
        OfficesLocationController officesLocationCont = new OfficesLocationController(STCAppActivity.this);
        spec=tabHost.newTabSpec("OfficesTab")
        		.setIndicator(getString(R.string.OfficesTab), res.getDrawable(R.drawable.tabicon_store_locations))
        		.setContent(officesLocationCont);
        tabHost.addTab(spec);
        
        ContactUsController contactUsCont = new ContactUsController(STCAppActivity.this);
        spec=tabHost.newTabSpec("CallUsTab")
        		.setIndicator(getString(R.string.CallUsTab), res.getDrawable(R.drawable.tabicon_contact_us))
        		.setContent(contactUsCont);
        tabHost.addTab(spec);
        
        tabHost.setCurrentTab(0);
	}
    
    
    //// Login Stuff ////
    
    public String username;
    public String password;
    public ArrayList<PhoneNumberDetails> phoneNumbersDetails; 
    
    /**
     * These are positions in the full phoneNumbersDetails list, not in the per-type list, and are
     * saved under keys of the same names.
     */
    public int indexOfMobilePhoneToManage;
    public int indexOfLandlinePhoneToManage;
    
    public LoginViewController loginViewController;
    /**
     * The controller whose login or phone-choice request is in progress; loginInfoReceived answers
     * it, and logOut reloads its page.
     */
    public WebViewControllerUsesLogin requesterWebViewController;
    /**
     * Set to true by choosePhoneToManageForPhoneType and to false by requestLoginInfoForPhoneType.
     */
    public boolean requesterWebViewControllerAskedToChoosePhoneToManage; 
    
    /**
     * With a stored password the answer goes straight to the caller; a login-only request then has
     * nothing to answer. Otherwise the login screen opens with a function name: a null type means
     * login only, "Mobile" means choose a mobile, and any other value means choose a landline.
     */
    public void requestLoginInfoForPhoneType(String phoneToManageType, WebViewControllerUsesLogin caller){
    	requesterWebViewControllerAskedToChoosePhoneToManage = false;
    	requesterWebViewController = caller;
    	
    	// Only the password decides whether the login screen is needed.
    	if(password != null){
    		if(phoneToManageType != null)
    			loginInfoReceived(phoneToManageType);
    	}
    	else{
    		if(loginViewController == null){
    			loginViewController = new LoginViewController(STCAppActivity.this);
    		}
    		String loginFunction;
    		if(phoneToManageType == null){
    			loginFunction = "LoginOnly";
    		}
    		else{
    			loginFunction = phoneToManageType.equals("Mobile")?"LoginAndChooseMobile":"LoginAndChooseLandline";
    		}
    		loginViewController.showLogInScreenWithFunction(loginFunction);
    	}
    }
    
	/**
	 * Opens the chooser screen whatever login or index is stored; any type other than "Mobile"
	 * opens the landline chooser.
	 */
	public void choosePhoneToManageForPhoneType(String phoneToManageType, WebViewControllerUsesLogin caller){
		requesterWebViewControllerAskedToChoosePhoneToManage = true;
		requesterWebViewController = caller;
    	if(loginViewController == null){
    		loginViewController = new LoginViewController(STCAppActivity.this);
    	}
    	String loginFunction = phoneToManageType.equals("Mobile")?
    			"ChooseMobileNumToManage":"ChooseLandlineNumToManage";
        loginViewController.showLogInScreenWithFunction(loginFunction);
	}    
    
    /**
     * Resolves which saved phone the caller should manage. With no phone of the type, it shows an
     * alert and calls loginInfoNotAvailabe. With no stored choice and exactly one phone, that
     * phone is chosen and saved; with several, the chooser opens and the caller gets no answer
     * yet. Otherwise the stored index is used.
     */
    void loginInfoReceived(String phoneToManageType){
		// Only "Mobile" and "Landline" match anything in getPhoneNumbersDetailsOfType, so any
		// other type gives an empty list and the landline message.
		ArrayList<PhoneNumberDetails> phonesTypetoManage = getPhoneNumbersDetailsOfType(phoneToManageType);
		if(phonesTypetoManage.size() == 0){
			String msg;
			if(phoneToManageType.equals("Mobile")){
				msg = getString(R.string.NoMobileNumUnderAccount);
					
			}
			else{
				msg = getString(R.string.NoLandLineNumUnderAccount);
			}
			showAlertMessage(msg);
			requesterWebViewController.loginInfoNotAvailabe();
		}
		else{
			int indexOfPhoneToManage = (phoneToManageType.equals("Mobile")?indexOfMobilePhoneToManage:indexOfLandlinePhoneToManage);
			if(indexOfPhoneToManage == -1){
				if(phonesTypetoManage.size() == 1){
					SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			        SharedPreferences.Editor settingsEditor = settings.edit();
					
					// Maps the single match back to its position in the full list. For example,
					// with numbers [0112..., 0551...] and type "Mobile", the match gives index 1,
					// which is saved as indexOfMobilePhoneToManage.
					indexOfPhoneToManage = phoneNumbersDetails.indexOf(phonesTypetoManage.get(0));
					if(phoneToManageType.equals("Mobile")){
						indexOfMobilePhoneToManage = indexOfPhoneToManage;
				        settingsEditor.putInt("indexOfMobilePhoneToManage", indexOfMobilePhoneToManage);
					}
					else{
						indexOfLandlinePhoneToManage = indexOfPhoneToManage;
				        settingsEditor.putInt("indexOfLandlinePhoneToManage", indexOfLandlinePhoneToManage);
					}
					settingsEditor.commit();
				}
				else{
					if(loginViewController == null){
						loginViewController = new LoginViewController(STCAppActivity.this);
					}
					String loginFunction = phoneToManageType.equals("Mobile")?
							"ChooseMobileNumToManage":"ChooseLandlineNumToManage";
					loginViewController.showLogInScreenWithFunction(loginFunction);
					// Leaves the caller unanswered until the user makes a choice.
					return;
				}
			}
			if(requesterWebViewController != null){
				// The last argument tells the page whether more than one phone of this type
				// exists.
				PhoneNumberDetails phoneToManage = phoneNumbersDetails.get(indexOfPhoneToManage);
				requesterWebViewController.setLoginInfo(username, 
						password, 
						phoneToManage.number, 
						phoneToManage.accountId,
						phonesTypetoManage.size()>1);
			}
		}
    }
    
    /**
     * Splits phones by prefix: a number starting with "05" counts as a mobile and any other as a
     * landline. For example, "0551234567" is a mobile and "0114567890" a landline. The result
     * keeps the order of phoneNumbersDetails.
     */
    ArrayList<PhoneNumberDetails> getPhoneNumbersDetailsOfType(String phoneType){
		ArrayList<PhoneNumberDetails> phoneNumbersOfType = new ArrayList<PhoneNumberDetails>(20);
		for(int i=0; i<phoneNumbersDetails.size(); i++){
			PhoneNumberDetails phoneDetails = phoneNumbersDetails.get(i);
			if(phoneType.equals("Mobile") && phoneDetails.number.startsWith("05")){
				phoneNumbersOfType.add(phoneDetails);
			}
			else if (phoneType.equals("Landline") && !phoneDetails.number.startsWith("05")){
				phoneNumbersOfType.add(phoneDetails);
			}
		}
		return phoneNumbersOfType;
    }
    
    /**
     * Clears only the password, in memory and in preferences, where writing null removes the key.
     * The username, phone list and indices remain, so the next login request opens the login
     * screen again.
     */
    public void logOut(){
		password = null;
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("password", password);
        settingsEditor.commit();
        
        // The settings web view stays null until its tab content has been created.
        if(appSettingsViewController.webView != null){
         	appSettingsViewController.webView.reload();
        }
        if(requesterWebViewController != null){
         	requesterWebViewController.webView.reload();
        }
    }
    
    /**
     * Flips between "ar" and "en" and saves the result. It then starts a fresh copy of this
     * activity and finishes this one, so onCreate rebuilds every tab under the new locale.
     */
    public void switchLang(){	
    	lang = lang.equals("ar")?"en":"ar";
    	
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("lang", lang);
        settingsEditor.commit();
        
        Intent myIntent = new Intent(this, STCAppActivity.class);
        startActivity(myIntent);
        finish();
	}
    
    // Show JavaScript alert/comfirm
    
	void showAlertMessage(String message){
		// A native alert takes the JavaScript alert path with a null result, so closing it answers
		// nothing.
		showJavaScriptAlertPopup(message, null);
	}
	
    /**
     * Only one pending message and one JsResult are held; a new popup replaces them even if the
     * previous one has not been answered yet.
     */
    JsResult dialogJsResult;
    String dialogMessage;
    
    /**
     * If showDialog throws, the result is confirmed at once so the page's script does not stay
     * waiting.
     */
    void showJavaScriptAlertPopup(String message, JsResult result){
		dialogMessage = message;
		dialogJsResult = result;
		
		try{
			showDialog(DIALOG_OK_ID);
		}
		catch	(Exception e){
			if(dialogJsResult != null)
				dialogJsResult.confirm();
		}
    }
    
    /**
     * Works like the alert path, except that a failed show cancels the result, as a declined
     * confirm would.
     */
    void showJavaScriptConfirmPopup(String message, JsResult result){
		dialogMessage = message;
		dialogJsResult = result;
		
		try {
			showDialog(DIALOG_OK_CANCEL_ID);
		}
		catch	(Exception e){
			dialogJsResult.cancel();
		}
    }
    
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog sets
     * its message on every show.
     */
    static final int DIALOG_OK_ID = 0;
    static final int DIALOG_OK_CANCEL_ID = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The locale is checked again here because the button labels are read with getString when
    	// the dialog is first built.
    	if(!Locale.getDefault().getLanguage().equals(lang)){
    		setConfigurationLocale(lang);
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Each managed dialog is built once and reused, so the message is left empty here and
        // filled by onPrepareDialog before each show.
        builder.setMessage("");
		switch(id) {
	        case DIALOG_OK_ID:
	        	// Add the buttons
	        	builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	if(dialogJsResult != null){
		            		dialogJsResult.confirm();
		            	}
		            }
	        	});               
	        	// In the OK-only dialog, dismissing with back also confirms, since an alert has no
	        	// negative answer.
	        	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface dialog) {
	        			if(dialogJsResult != null){
		            		dialogJsResult.confirm();
	        			}
	        		}
	        	});
	        	break;
	        case DIALOG_OK_CANCEL_ID:
	        	builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	if(dialogJsResult != null){
		            		dialogJsResult.confirm();
		            	}
		            }
	        	});               
	        	builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	if(dialogJsResult != null){
		            		dialogJsResult.cancel();
		            	}
		            }
	        	});               
	        	// In the confirm dialog, dismissing with back counts as Cancel.
	        	builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface dialog) {
	        			if(dialogJsResult != null){
	            			dialogJsResult.cancel();
	            		}
	        		}
	        	});
	        	break;
	        }
        return builder.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Only dialogs built by onCreateDialog reach this point, and they are all AlertDialogs, so
    	// the cast holds.
    	AlertDialog alertDialog = (AlertDialog) dialog;
    	alertDialog.setMessage(dialogMessage);
    }
    
    
    // Application Menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
    	switch (item.getItemId()) {         
	        case R.id.exist_app:
		        this.finish();
		        processed = true;
		        break;
	        default:
	        	processed = super.onOptionsItemSelected(item);
		        break;
        } 
        return processed;
    }
    
    /**
     * Sends the task to the background instead of finishing, so the activity and its pages stay as
     * they were.
     */
    public void proceessBackKeyPress(){
   		moveTaskToBack(true);
    }
    
    
    // pick phone number from Deivce contacts 
    
    final static int REQUEST_CODE_PICK_PHONE = 1;
    /**
     * The target web view and element id of the pending contact pick; both stay set after the
     * result is delivered.
     */
    WebView pickPhoneNum_requesterWebView;
    String pickPhoneNum_elementIdToFill;
    
    public void pickPhoneNumFromDeviceContacts(WebView requester, String elementIdToFill){
    	pickPhoneNum_requesterWebView = requester;
    	pickPhoneNum_elementIdToFill = elementIdToFill;
    	
    	// Opens the system picker limited to phone-number rows; the result comes back to
    	// onActivityResult under this request code.
    	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    	startActivityForResult(intent, REQUEST_CODE_PICK_PHONE);
    }
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
      super.onActivityResult(reqCode, resultCode, data);

      switch (reqCode) {
        case (REQUEST_CODE_PICK_PHONE) :
          if (resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            // managedQuery hands the cursor to the activity, which manages it with its own
            // lifecycle.
            Cursor c =  managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst()) {

	                String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            	// Only spaces are removed: "055 123 4567" becomes "0551234567", while
	            	// characters such as "+" or "-" stay.
	            	number = number.replaceAll(" ","");
	                
            	// The number is sent only when a web view has asked for the pick and an element id
            	// is set. It goes to that web view, escaped for double-quoted JavaScript strings.
            	if(pickPhoneNum_requesterWebView != null && pickPhoneNum_elementIdToFill != null){
            		final String javaScriptCall = "fillMobileNumberRequestedFromDeviceContatcs(\"" + WebViewControllerUsesLogin.escapeJsString(number) + "\",\"" + WebViewControllerUsesLogin.escapeJsString(pickPhoneNum_elementIdToFill) + "\")";
                   	pickPhoneNum_requesterWebView.loadUrl("javascript:" + javaScriptCall);
            	}
            }
          } 
          break;
      }
    }

    
}
