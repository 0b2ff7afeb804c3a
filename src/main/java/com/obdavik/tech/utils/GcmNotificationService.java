/*
 * Registers the device with Google Cloud Messaging, reports the registration to a backend, and
 * later reports purchases tagged with the registration id. registerIfNeeded checks Play services
 * and reads a cached id from shared preferences; when no valid id exists, registerInBackground
 * registers, posts the id to the backend and only then saves it with the current app version.
 * registerPurchase reads the same m_regid, so registerIfNeeded must have run first. The network
 * work runs in AsyncTasks off the calling thread.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;

public class GcmNotificationService
{

	/**
	 * Preference key for the versionCode saved with the id; a mismatch invalidates the cached id.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final String TAG = "";

	 private GoogleCloudMessaging m_gcm;
	 private AtomicInteger msgId = new AtomicInteger();
	 private Activity m_context;
	 private TextView  m_display;
	 /**
	  * Volatile because registerInBackground writes it on a worker thread while other methods read
	  * it.
	  */
	 private volatile String m_regid;
	 private String m_appName;
	 /**
	  * Preference key built from the app name, so apps using this class keep separate ids.
	  */
	 private String m_propertyRegistrationId;
	 private String m_senderId;
	 
	 /**
	  * Passed from registerPurchase to its background task through this field.
	  */
	 private String m_purchaseItem;

	 private class NameValuePair
	 {
		 String m_name;
		 String m_value;
		 
		 public NameValuePair(String name, String value)
		 {
			 m_name = name;
			 m_value = value;
		 }
	 }
	 
	 
	 /**
	  * Request code passed to the Play services error dialog.
	  */
	 private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	 public GcmNotificationService(String appName, Activity context, String senderId)
	 {
		 m_appName = appName;
	     m_context = context;
	     m_senderId = senderId;
	     m_propertyRegistrationId = appName + "_registration_ids_222";
	 }
	 
	 public void registerIfNeeded()
	 {
	       boolean playServicesAvailable = checkPlayServices();
	       boolean registerAgainDebug = false;
	       // Comparing with false reduces to a check that Play services are available; only then
	       // does registration proceed.
	       if (playServicesAvailable != registerAgainDebug)
	       {
		       //call for registration
		       m_gcm = GoogleCloudMessaging.getInstance(m_context);
		       m_regid = getRegistrationId(m_context);
	
		       // An empty id means none was stored or the app version changed; only then is a new
		       // registration started.
		       if (m_regid.isEmpty())
		       {
		    	Log.i("","call registerInBackground");
		    	registerInBackground();
		       }
	       }
	 }
	 
	 public void registerPurchase(String purchaseItem)
	 {
		 // Requires m_regid to be set, as registerIfNeeded does; with an empty id nothing is
		 // reported.
		 if(m_regid.isEmpty() == false)
		 {
			 	m_purchaseItem = purchaseItem;
		       new AsyncTask() 
		       {
		           @Override
		           protected Object doInBackground(Object... asyncParams) 
		           {
		        	   String msg = "passed";
		               try 
		               {
		            	   DefaultHttpClient httpClient = new DefaultHttpClient();
		            	   // The language comes from the current locale, and deviceId comes from
		            	   // Settings.Secure.ANDROID_ID.
		            	   String languageCode = m_context.getResources().getConfiguration().locale.getLanguage();
		            	   String deviceId = Settings.Secure.getString(m_context.getContentResolver(), 
		            			   									   Settings.Secure.ANDROID_ID);
		            	   
		            	   Map<String, String> params = new HashMap<String, String>();
		            	   params.put("regId", m_regid);
		            	   params.put("appName", m_appName);
		            	   params.put("language", languageCode);
		            	   params.put("itemName", m_purchaseItem);
		            	   params.put("deviceId", deviceId);
		            	   Log.i("","register purchase "+m_purchaseItem);
		            	   HttpServices.post("http://apps-backend.example/services/purchase_register.php", params);
		            	   
		               } 
		               catch (Exception ex) 
		               {
		                   // Any failure, including one from the post, is caught and only logged;
		                   // the caller is not told.
		                   msg = "failed";
		                   Log.i("","Exception: "+ex.toString());
		               }

		               return msg;
		           }
		        
		           protected void onPostExecute(String msg) {
		               m_display.append(msg + "\n");
		           }
		       }.execute(purchaseItem);

		 }

	 }
	 
	 private boolean checkPlayServices() 
	 {
		 int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context);
		 boolean res = true;
		 // Any non-success code returns false; recoverable codes also show the Play services
		 // dialog so the user can act on them.
		 if (resultCode != ConnectionResult.SUCCESS) 
		 {
			 if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			 {    
				 GooglePlayServicesUtil.getErrorDialog(resultCode, m_context,
				 PLAY_SERVICES_RESOLUTION_REQUEST).show();
			 }
			 else 
			 {
				 Log.i("", "This device is not supported.");
			 }
			 res = false;
		 }
		 else
		 {
			 Log.i("", "google play service is runing!");
		 }
		 return res;
	 }
	 
	 
	 public String getRegistrationId(Context context) 
	 {
		 final SharedPreferences prefs = getGCMPreferences(context);
		 String registrationId = prefs.getString(m_propertyRegistrationId, "");
		 if (registrationId.isEmpty()) 
		 {
			 Log.i("", "Registration not found.");
			 return "";
		 }
		 // Check if app was updated; if so, it must clear the registration ID
		 // since the existing regID is not guaranteed to work with the new
		 // app version.
		 int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		 // The Integer.MIN_VALUE default means a stored id without a stored version is treated as
		 // a version change.
		 int currentVersion = getAppVersion(context);
		 if (registeredVersion != currentVersion) 
		 {
			 Log.i("", "App version changed.");
			 return "";
		 }
		 return registrationId;
	 }
	 
	 private SharedPreferences getGCMPreferences(Context context) 
	 {
		 // Uses the stored activity rather than the context argument.
		 return m_context.getSharedPreferences(m_appName + "_reg_ids",
		 Context.MODE_PRIVATE);
	 }
	 
	 private static int getAppVersion(Context context) 
	 {
		 try 
		 {
			 PackageInfo packageInfo = context.getPackageManager()
			 .getPackageInfo(context.getPackageName(), 0);
			 return packageInfo.versionCode;
		 } catch (PackageManager.NameNotFoundException e) 
		 {
			 // A missing package is turned into an unchecked RuntimeException.
			 throw new RuntimeException("Could not get package name: " + e);
		 }
	 }
	 
	 private void registerInBackground() 
	 {
	     new AsyncTask() 
	     {
	         @Override
	         protected String doInBackground(Object... params) 
	         {
	             String msg = "";
	             try {
	                 // m_gcm is still null here if registerIfNeeded has not set it.
	                 if (m_gcm == null) 
	                 {
	                     m_gcm = GoogleCloudMessaging.getInstance(m_context);
	                 }
	                 // register blocks on the network, which is why this runs in doInBackground.
	                 m_regid = m_gcm.register(m_senderId);
	                 msg = "Device registered, registration ID=" + m_regid;
	                 
	                 Log.i("","registerInBackground....");
	                 
	                 // m_regid already holds the new id even if this throws, so registerPurchase
	                 // can still use it within this process.
	                 sendRegistrationIdToBackend();
	         
	                 // Persist the registration ID - no need to register again.
	                 storeRegistrationId(m_context, m_regid);
	             } 
	             catch (IOException ex) 
	             {
	                 // Only IOException is caught here, and its message becomes the task's result.
	                 msg = "Error :" + ex.getMessage();
	             }
	             return msg;
	         }

	         protected void onPostExecute(String msg) 
	         {
	             m_display.append(msg + "\n");
	         }
	     }.execute(null, null, null);
	 }
	 
	 // send the registration details to the server; a failure is thrown on, so the id is not stored as registered
	 private void sendRegistrationIdToBackend() throws IOException
	 {
		 try
		 {
			   Log.i("","sendRegistrationIdToBackend....");
		       Log.i("","add registration id");
        	   DefaultHttpClient httpClient = new DefaultHttpClient();
        	   String languageCode = m_context.getResources().getConfiguration().locale.getLanguage();
        	   String deviceId = Settings.Secure.getString(m_context.getContentResolver(), 
        			   									   Settings.Secure.ANDROID_ID);
        	   
        	   Map<String, String> params = new HashMap<String, String>();
        	   params.put("regId", m_regid);
        	   params.put("appName", m_appName);
        	   params.put("language", languageCode);
        	   params.put("deviceId", deviceId);
        	   HttpServices.post("http://apps-backend.example/services/gcm_register.php", params);
		 }
         catch(Exception ex) 
         {
               Log.i("","Exception: "+ex.toString());
               // Rethrown as IOException so that the catch in registerInBackground handles it.
               throw new IOException(ex);
         }
	 }
	 
	 private void storeRegistrationId(Context context, String regId) 
	 {
		 final SharedPreferences prefs = getGCMPreferences(context);
		 // Saving the versionCode alongside the id lets getRegistrationId drop the id after an app
		 // update.
		 int appVersion = getAppVersion(context);
		 Log.i(TAG, "Saving regId on app version " + appVersion);
		 SharedPreferences.Editor editor = prefs.edit();
		 editor.putString(m_propertyRegistrationId, regId);
		 editor.putInt(PROPERTY_APP_VERSION, appVersion);
		 // commit writes synchronously; here it runs on the background thread of
		 // registerInBackground.
		 editor.commit();
	 }
}
