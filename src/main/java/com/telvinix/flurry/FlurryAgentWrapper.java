/*
 * Wraps FlurryAgent in static methods whose shared state lives in static fields set when a session
 * starts. The three-argument startSession reads the access code and enables AppCircle. It records
 * the hook name and the device-ID flag, then delegates to the one-argument form. That form picks
 * the API key, starts the agent and stores the context that later calls rely on. The catalog,
 * event and reward methods log an error and do nothing until a session is running.
 * checkOfferIntsall asks Connector for rewards and compares the newest install time with the one
 * kept in default shared preferences.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.List;

/**
 * Static facade over FlurryAgent; _instance being non-null is the only marker that a session is
 * running.
 */
public class FlurryAgentWrapper {

    private static FlurryAgentWrapper _instance = null;
    private static final String LOG_TAG = "FlurryAgentWrapper";
    /**
     * apiAccessCode and hookname are set only by the three-argument startSession; with the
     * one-argument form hookname stays null.
     */
    private static String  apiAccessCode;
    private static String  apiKey;
    private static String  hookname;
    /**
     * Stored at session start and used later for the catalog, preferences and device ID.
     */
    private static Context context;
    /**
     * Set by openCatalog and cleared by onResume; blocks repeated catalog opens in between.
     */
    private static boolean catalogOpened = false;
    /**
     * Set before the one-argument startSession runs, because that method uses it to choose the
     * key.
     */
    private static boolean badDeviceId = false;

    /**
     * Preference key holding the largest install time seen so far.
     */
    private static final String KEY_INSTALL_TIME = "instal_time";
    
    public static void startSession(Context context) {
        // A call while a session is running does nothing; endSession clears _instance.
        if (_instance == null) {
        	// A flagged device ID gets this fixed key instead of the manifest value.
        	if(badDeviceId)
        	{
        		apiKey = "123QWEASD";
        	}
        	else
        	{
        		apiKey = getFlurryKey(context, "FLURRY_SDK_API_KEY");        		
        	}
        	// Without a key nothing starts and _instance stays null, so every other method just
        	// logs.
        	if (apiKey != null) {
        		FlurryAgent.setReportLocation(false);
        		FlurryAgent.onStartSession(context, apiKey);
        		FlurryAgentWrapper.context = context;
        		_instance = new FlurryAgentWrapper();
        	}
        }
    }

    /**
     * Only this form sets apiAccessCode and hookname. If a session is already running, the new
     * intent and hook name are ignored.
     */
    public static void startSession(Context context, String intentName, String hookName) {
    	if (_instance == null) {
    		apiAccessCode = getFlurryKey(context, "FLURRY_SDK_API_ACCESS_CODE");
 	        if (apiAccessCode != null) {
 	        	FlurryAgent.enableAppCircle();
 	        	FlurryAgent.setCatalogIntentName(intentName);
 	        	hookname=hookName;
 	        	// Must run before the delegate call below, which reads the flag.
 	        	badDeviceId = isBadAndroidId(context);
 	        	startSession(context);
 	        }
    	}
    }
    
    /**
     * Clears _instance, so the next startSession starts a new session.
     */
    public static void endSession(Context context) {
        if (_instance != null) {
    		FlurryAgent.onEndSession(context);
    		_instance = null;
        }
    }
    
    private FlurryAgentWrapper() {    
    }

    
    /**
     * Reopens the way for openCatalog after returning from the catalog; it does nothing without a
     * session.
     */
    public static void onResume()
    {
    	if (_instance != null) {
    		if(catalogOpened)
    		{
    			catalogOpened=false;
    		}
    	}
    }
    	
    public static boolean isCatalogOpen()
    {
    	return catalogOpened;
    }
    
    /**
     * Opens the catalog at most once until onResume clears the flag. Every path returns false.
     */
    public static boolean openCatalog() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	if(hookname==null)
        	{
        		Log.e(LOG_TAG, "AppCircle is not initialized");
        	}
        	else
        	{
    	    	if(!catalogOpened)
    	    	{
        	    	FlurryAgent.getAppCircle().openCatalog(context, hookname);	
        	    	catalogOpened=true;
    	    	}
        	}
        }
    	return false;
    }
    
    /**
     * Returns true only when the server's newest install time is above the stored one, and then
     * stores it. For example, stored 0 and rewards at 100 and 250 store 250 and return true; the
     * same data again gives 250 < 250, so false. It blocks the caller for the request.
     */
    public static boolean checkOfferIntsall() {
    	boolean result = false;
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	if(hookname==null)
        	{
        		Log.e(LOG_TAG, "AppCircle is not initialized");
        	}
        	else
        	{
        		Long currentTime = getPreferenceValue(KEY_INSTALL_TIME);
        		Connector con = new Connector(context);
        		String android_id = getDeviceId();
        		List<FlurryReward> RewardContainer = null;
        		try {
					RewardContainer = con.getRewards(apiAccessCode, apiKey,
							android_id);
					// Starting at 0 means an empty list or non-positive times never count as new.
					long maxTime=0;
					for (int i = 0; i < RewardContainer.size(); i++) {
						if (maxTime < RewardContainer.get(i).getInstallTime()) {
							maxTime = RewardContainer.get(i).getInstallTime();
						}
					}
					if (currentTime < (maxTime)) {
						setPreferenceValue(KEY_INSTALL_TIME, maxTime);
						result = true;
					}
				} catch (Exception e) {					
					result = false;													
				}        		
        	}
        }
    	
    	return result;
    }
    
    /**
     * Each event method sends one fixed event name, and only while a session runs.
     */
    public static void onMoreGames() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("ButtonMoreGames");
        }
    }
    
    public static void onNewsletter() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("ButtonNewsletter");
        }
    }
    
    public static void onRateIt() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("RateMenuRateIt");
        }
    }
    
    public static void onRemindMeLater() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("RateMenuLater");
        }
    }
    
    public static void onNoThanks() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("RateMenuNo");
        }
    }
    
    /**
     * The purchase id argument is not sent with the event.
     */
    public static void onStartPurchase(String _purchaseId) {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("PurchaseScreenPurchase");
        }
    }
    
    public static void onPurchaseCompleted(String _purchaseId) {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("PurchaseScreenSuccess");
        }
    }

    public static void onPurchaseScreenClose() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("PurchaseScreenClose");
        }
    }

    public static void onButtonTellAFriend() {
    	if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else {
        	FlurryAgent.onEvent("ButtonTellAFriend");
        }
    }
    
    private static Boolean setPreferenceValue(String prefernce, Long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefernce, value);
        // commit writes synchronously and returns whether it succeeded.
        return editor.commit();
    }

    private static Long getPreferenceValue(String prefernce){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so on the first check any positive install time counts as new.
        Long installTime = prefs.getLong (prefernce, 0);
        return installTime;
    }    
    
    /**
     * Returns the value as soon as meta-data exists, even null for an absent key; the warning is
     * logged only when there is no meta-data or the package lookup fails.
     */
    private static String getFlurryKey(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(name);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // if we can't find it in the manifest, just return null
        }
        Log.w(LOG_TAG, "key " + name + " not found in the AndroidManifest.xml");
        return null;
    }
    
    private static String getDeviceId() {
        // Read afresh each call and sent as UDID; it may be null.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }
    
    private static boolean isBadAndroidId(Context context){
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Flags a null ID or this one listed value; either makes startSession use the fixed key.
        if (android_id == null ||
                android_id.equals("9774d56d682e549c")){
            return true;
        }
        return false;
    }    

}
