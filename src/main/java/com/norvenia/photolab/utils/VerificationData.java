/*
 * Keeps the signed data and signature from a license response in a private preferences file and
 * reads them back as one immutable pair. store writes both keys in a single commit and does
 * nothing if either value is missing. load returns null unless both keys are present. Failures in
 * either direction are printed and swallowed.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class VerificationData {
  private VerificationData(String signedData, String signature) {
    this.signedData = signedData;
    this.signature = signature;
  }

  public static VerificationData load( Context context) {
	  
    SharedPreferences prefs = getPrefs(context);
    
    try {
    	
      if (prefs != null) {
    	
        String sd = prefs.getString("KEY_SIGNED_DATA", null);
        
        String s = prefs.getString("KEY_SIGNATURE", null);
        
        // Only a complete pair is returned; a missing key gives null.
        if ((sd != null) && (s != null)) return new VerificationData(sd, s);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    return null;
  }

  public static void store(Context context, String signedData, String signature) {
	  
    if ((signedData == null) || (signature == null)) return;
    
    try
    {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      editor.putString("KEY_SIGNED_DATA", signedData);
      
      editor.putString("KEY_SIGNATURE", signature);
      editor.commit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static SharedPreferences getPrefs(Context context) {
    // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
    return context.getSharedPreferences("verification_data", 0);
  }

  public final String signedData;
  public final String signature;
}
