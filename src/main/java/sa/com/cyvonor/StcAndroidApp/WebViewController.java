package sa.com.cyvonor.StcAndroidApp;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;

public class WebViewController extends WebViewClient implements TabHost.TabContentFactory {
	
	/**
	 * Null until the TabHost asks for this tab's content.
	 */
	public WebView webView;
	protected STCAppActivity tabBarController;
	String homePageRelativePath;
	
	public WebViewController(STCAppActivity mainActivity, String homePageRelativePath){
		tabBarController = mainActivity;
		
		this.homePageRelativePath = homePageRelativePath;
	}
	
	public View createTabContent(String tag){
		webView = new WebView(tabBarController);
		webView.setWebViewClient(this);
		
		WebSettings webSettings = webView.getSettings(); 
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        
        webView.setVerticalScrollBarEnabled(false);
        
        // Back key goes to the page's own handler or the web history
        webView.setOnKeyListener(new View.OnKeyListener(){

            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	
            	boolean processed = false;
            	// Acts once per press, on key release with no repeats; a false return lets the
            	// activity handle back itself.
            	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
	            	if (event.getRepeatCount() == 0) {
	                
		                String url = webView.getUrl();
		                if(url != null) {
	                		if(url.startsWith("file://"))
	                			{
	                				webView.loadUrl("javascript:onBackKeyPressed("+String.valueOf(webView.canGoBack())+")");
		               				processed = true;
	                			}
	                		else if(webView.canGoBack()){
			                	webView.goBack();
			                	processed = true;			                	
			                }
			        
		                }
		                
	            	}
            	} 
                return processed;                    
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient(){
    	 
    		@Override
    		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    				tabBarController.showJavaScriptAlertPopup(message, result);
	    				
	    				// Returning true tells the web view that the app shows the dialog; the
	    				// script waits until the activity confirms or cancels the result.
	    				return true;
    		 }
    		
    		@Override
    		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    			tabBarController.showJavaScriptConfirmPopup(message, result);
	    		return true;
    		 }
    	
    	 });
        
        loadHomePage();
        
		return webView;
	}
	
	// Serves asset pages whose URL carries a query string.
	// MUST be implemented efficiently because this method is called for every loaded resource including animation gif images
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url){
		
		WebResourceResponse response = null;
		if(url.indexOf("file:///android_asset") == 0 && url.contains("?")){
    		String relativePath = url.substring("file:///android_asset/".length(),url.length());
    		relativePath=relativePath.substring(0,relativePath.indexOf("?"));
    		try{
    			InputStream is=tabBarController.getAssets().open(relativePath);
    			response = new WebResourceResponse("text/html", "UTF-8", is);
    		}
    		catch(IOException e){
    		}
	    }
		
		return response;
	}
	
    public void loadHomePage(){
    	// The ?lang= query sends each home page through shouldInterceptRequest and passes the
    	// language to the page.
    	webView.loadUrl("file:///android_asset/" + homePageRelativePath + "?lang=" + tabBarController.lang);
	}
	
    
    // Hand shaking with the page's JavaScript code through clientapp:// URLs
	@Override 
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A true return cancels the navigation, so only URLs that shouldStartLoadingUrl approves
		// are loaded.
		return !shouldStartLoadingUrl(url);
	}
    
	protected boolean shouldStartLoadingUrl(String url) {
    	boolean okToLoad = false;

	    if(url.startsWith("mailto:") || url.startsWith("tel:"))
	    {
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		tabBarController.startActivity(intent);
	    }
	    else{
	    	String methodName = "clientapp://requestMobileNumberFromContatcs";
	    	if(url.startsWith(methodName)){
	    		String paramsString = url.substring(methodName.length()+1);
	    		String elementToFillId = paramsString.substring("elementToFillId=".length());
	    		tabBarController.pickPhoneNumFromDeviceContacts(webView,elementToFillId);
	    	}
	    	else if(url.equals("clientapp://BackKeyPressNotProcessed")){
	    		tabBarController.proceessBackKeyPress();
	    	}
	    	else{
	    		okToLoad = true;
	    	}
	    }
	    
	    return okToLoad;
	}
	
}
