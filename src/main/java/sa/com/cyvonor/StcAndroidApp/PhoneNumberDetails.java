/*
 * Holds a phone number with its account id and converts lists of them to and from the
 * phone=...&acc=... string stored in preferences; each method reads the format the other writes.
 */
package sa.com.cyvonor.StcAndroidApp;

import java.util.ArrayList;

public class PhoneNumberDetails {
	public String number;
	public String accountId;
	
	public static String serializeArray(ArrayList<PhoneNumberDetails> phones) {
		String s = "";
		
		for (int i = 0; i<phones.size(); i++)
			s += "&phone=" +  phones.get(i).number + "&acc=" + phones.get(i).accountId;
		   
		// Drops the leading ampersand, so one entry 0501/7 gives phone=0501&acc=7.
		return s.substring(1);
	}

	public static ArrayList<PhoneNumberDetails> createFromString(String s) {
		ArrayList <PhoneNumberDetails> phones = null;
		   
		   // Null or empty input returns null, not an empty list.
		   if (s != null && s.equals("") == false) {
			   String [] arr = s.split("&");
		  
			   phones = new ArrayList<PhoneNumberDetails>(20);
			   for (int i = 0; i < arr.length; i+=2) {
				   PhoneNumberDetails phone = new PhoneNumberDetails();
				   phone.number = arr[i].substring("phone=".length());
				   phone.accountId = arr[i + 1].substring("acc=".length());
				   phones.add(phone);
			   }
		   }
		   
		   return phones;
	}
}
