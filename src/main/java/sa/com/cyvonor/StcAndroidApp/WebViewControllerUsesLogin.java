package sa.com.cyvonor.StcAndroidApp;

public class WebViewControllerUsesLogin extends WebViewController{
	
	public WebViewControllerUsesLogin(STCAppActivity mainActivity, String homePageRelativePath){
		super(mainActivity, homePageRelativePath);
	}

	protected boolean shouldStartLoadingUrl(String url)
    {
    	boolean processed = false;
    	boolean okToLoad = false;
    	
		if(url.startsWith("clientapp://") && !isAssetPageLoaded())
		{
			// Dropped without action: such a URL is neither loaded nor passed on when the current
			// page is not a bundled asset.
			processed = true;
		}
		else if(url.startsWith("clientapp://reuqestLoginInfo"))
		{
			String methodName = "clientapp://reuqestLoginInfo";
			String phoneToManageType = "Mobile"; 
			if(url.length() == methodName.length()){
				phoneToManageType = "Mobile";
			}
			else{
				String paramsString = url.substring(methodName.length()+1);
				String paramNameToFind = "PhoneToManageType=";
				phoneToManageType = paramsString.substring(paramNameToFind.length());
			}
			
        	// Fresh auth headers reach the page before the login request, whose answer may arrive
        	// at once when a password is stored.
        	WS_AuthorizationHeader.setClientAuthHeaders(webView);

			this.tabBarController.requestLoginInfoForPhoneType(phoneToManageType, this);
			processed = true;
		}
		else if(url.startsWith("clientapp://choosePhoneToManage"))
		{
			String methodName = "clientapp://choosePhoneToManage";
			String phoneToManageType = "Mobile"; 
			if(url.length() == methodName.length()){
				phoneToManageType = "Mobile";
			}
			else{
				String paramsString = url.substring(methodName.length()+1);
				String paramNameToFind = "PhoneToManageType=";
				phoneToManageType = paramsString.substring(paramNameToFind.length());
			}
			
			this.tabBarController.choosePhoneToManageForPhoneType(phoneToManageType, this);
			processed = true;
		}
		else if(url.startsWith("clientapp://requestClientAuthHeaders"))
		{
        	WS_AuthorizationHeader.setClientAuthHeaders(webView);
			processed = true;
		}
		else if(url.equals("clientapp://InvalidUsernameOrPass")){
			// logOut clears the stored password and reloads this page.
			this.tabBarController.logOut();
			processed = true;
		}
	    
	    if(processed == false)
	    {
	    	okToLoad = super.shouldStartLoadingUrl(url);
	    }
	    
	    return okToLoad;
    }
    
    // clientapp:// requests are served only to the app's own asset pages
    private boolean isAssetPageLoaded(){
    	String currentUrl = webView.getUrl();
    	return currentUrl != null && currentUrl.startsWith("file:///android_asset/");
    }
    
    // Escapes a value for use inside a double-quoted JavaScript string literal
    public static String escapeJsString(String value){
    	if(value == null){
    		return null;
    	}
    	// Backslashes are escaped first, so the ones added for quotes are not doubled again. Line
    	// breaks would end the literal, and a javascript: URL is percent-decoded before it runs, so
    	// they and "%" are written as escapes. A null value is returned as null.
    	return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\u0025");
    }
    
    public void setLoginInfo(String username,String password,String phoneNumber,String phoneAccountId,boolean otherPhonesToManageExsit){
    	String javaScriptCall = "loginInfoReceived(";
    	// Builds a call such as loginInfoReceived("user","pw","0551234567","A1",false). A null
    	// value stays null after escaping and is concatenated as the text "null" inside the
    	// quotes.
    	javaScriptCall+="\"" + escapeJsString(username) + "\"";
    	javaScriptCall+=",\"" + escapeJsString(password) + "\"";
    	javaScriptCall+=",\"" + escapeJsString(phoneNumber) + "\"";
    	javaScriptCall+=",\"" + escapeJsString(phoneAccountId) + "\"";
    	javaScriptCall+=","+(otherPhonesToManageExsit?"true":"false");
		javaScriptCall+=")";
		
    	javaScriptCall = "javascript:"+javaScriptCall;
	   	webView.loadUrl(javaScriptCall);
    }
    
    void loginInfoNotAvailabe(){
    	webView.loadUrl("javascript:loginInfoNotAvailabe()");
    }
}
