/*
 * Loads the native key-check library once per instance and uses it to gate the payment screen.
 * checkPayment recomputes getProductHash(gid) and compares it with the value stored under the gid
 * key in default preferences. makePayment starts KeyCheckAppActivity in a new task, but only when
 * the library loaded.
 */
package com.welberex.keychecker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/*
 * Class checks app compatibility with payment SDK.
 * Also class checks stored payments and starts the payment activity.
 * */
public class WelberexPaymentKeyChecker {

	/**
	 * Stays false if loading fails, and makePayment then only logs.
	 */
	private boolean isLibLoaded = false;
	
	private int pid;
	
	public WelberexPaymentKeyChecker(int pid){
		this.pid = pid;
		initNDK();
		
	}
	
	private void initNDK(){
		try{
			System.loadLibrary("sms_keycheker");
			isLibLoaded = true;
		}catch(UnsatisfiedLinkError e){
			Log.i(WelberexPaymentUtils.TAG, WelberexPaymentUtils.LibLoadFailedMessage);
		}
	}
	
	public boolean checkPayment(Context context, int gid){
		
		boolean result = false;
		
		String hash = WelberexPaymentUtils.getProductHash(gid);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing entry reads as "", which never equals a hash of 16 hex characters, so the
		// result is false.
		String result_hash = sp.getString(String.valueOf(gid), "");
		if(result_hash.equals(hash))
			result = true;
		
		return result;
	}
	
	public void makePayment(Context context, String uid, int gid) {
		if (isLibLoaded) {
			try {
				Intent i = new Intent();
				i.setClass(context, KeyCheckAppActivity.class);
				i.putExtra(WelberexPaymentUtils.EXTRA_DATA_PID, pid);
				i.putExtra(WelberexPaymentUtils.EXTRA_DATA_GID, gid);
				i.putExtra(WelberexPaymentUtils.EXTRA_DATA_UID, uid);
				// This flag lets makePayment start the activity from a non-activity Context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e) {
				Log.i(WelberexPaymentUtils.TAG, WelberexPaymentUtils.ActivityFailedMessage);
			}
		} else {
			Log.i(WelberexPaymentUtils.TAG, WelberexPaymentUtils.LibLoadFailedMessage2);
		}
	}
}
