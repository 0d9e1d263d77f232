/*
 * Builds a signed authorization value for web-service calls and passes it to a page. The current
 * time is formatted as an HTTP date, and that exact string is signed with HMAC-SHA1 under a fixed
 * key. The Base64 signature is then joined to a client id after a scheme prefix. Both the header
 * and the date go to the page script, so the receiver can recompute the signature from the date.
 */
package sa.com.cyvonor.StcAndroidApp;

import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.cookie.DateUtils;

public class WS_AuthorizationHeader {
	
	static String base64Encode(byte[] bytes) {
		return Base64.encodeToString(bytes,Base64.DEFAULT);
	}
	
	static String getAutharizationHeaderForDate(String currentDateHeader) {
		final String clientId = "CLIENT_ID_PLACEHOLDER";
		final String secretKey = "SECRET_KEY_PLACEHOLDER";  
		
		String signature = hashAndEncode( currentDateHeader, secretKey);
		// Base64.DEFAULT ends its output with a newline, which trim removes before the value is
		// used as a header.
		signature=signature.trim();
		
		return "STCWS" + " "+
				clientId + ":" + signature;
	}

	static String hashAndEncode(String currentDateHeader, String secretKey)
	{
	    String signature = "";
	    try {
	    	// SHA1 name & key
		    String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
	        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),HMAC_SHA1_ALGORITHM);
	        mac.init(key);
	        byte[] rawHmac = mac.doFinal(currentDateHeader.getBytes());
	        signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
	    }
	    catch (Exception e){
	        Log.v("TAG", "Exception ["+e.getMessage()+"]", e);
	    }
	    return signature;
	}

	static String generateCurrentDateHeader() {
		return DateUtils.formatDate(new Date());
	}
	
	
	// Hands the client auth HTTP headers to the page script
    public static void setClientAuthHeaders(WebView webView){
        
    	String currentDateHeader = generateCurrentDateHeader();
        String authorizationHeader = getAutharizationHeaderForDate(currentDateHeader);
        
        String javaScriptCall = "setClientAuthHttpHeaders('"+authorizationHeader+"','"+currentDateHeader+"')";
        
    	javaScriptCall = "javascript:"+javaScriptCall;
	   	webView.loadUrl(javaScriptCall);
    }
	
}
