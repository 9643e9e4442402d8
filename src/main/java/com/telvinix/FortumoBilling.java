/*
 * Activity that runs one non-consumable payment through the payment library's PaymentActivity and
 * passes the outcome to native code. onCreate fills the request from manifest meta-data and a
 * product name, then calls makePayment. Each outcome callback calls the matching native method,
 * and every outcome except pending then closes the activity.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;

public class FortumoBilling extends PaymentActivity
{
	public static boolean start(Activity activity, File externalDir)
	{
		// Returns false if starting the activity throws.
		boolean started = false;
		try {
			Intent intent = new Intent(activity, FortumoBilling.class);
			intent.putExtra("externalDir", externalDir);
			activity.startActivity(intent);
			started = true;
		} catch (Exception e) { }
		return started;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    
		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		try {
			builder.setService(getFortumoServiceID(), getFortumoInAppSecret());
			
			// The product name starts with the 16-byte MD5 of the package name folded to 64 bits:
			// the two 8-byte halves are read as unsigned numbers, XORed together and printed in
			// hex.
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = getPackageName().getBytes();
			digester.update(bytes, 0, bytes.length);
			byte[] digest = digester.digest();
			byte[] hi = new byte[8], low = new byte[8];
			for(int i = 0; i < 8; ++i){
				hi[i] = digest[i];
				low[i] = digest[i + 8];
			}
			BigInteger h = new BigInteger(1, hi).xor(new BigInteger(1, low));
			
			// Stays -1 when pid.txt is missing or does not start with a number, so the name then
			// ends in -1; a file holding 42 gives the hex digits followed by 42.
			long result = -1;
			File filesDir = (File)getIntent().getExtras().get("externalDir");
			File file = new File(filesDir, "pid.txt");
			try {
				FileInputStream fin = new FileInputStream(file);
				try {
					Scanner scanner = new Scanner(fin);
					if(scanner.hasNextLong())
						result = scanner.nextLong();
					scanner.close();
				} finally {
					fin.close();
				}
			} catch (IOException e) {}
			
			builder.setConsumable(false).setProductName(h.toString(16) + Long.toString(result));
		} catch (Exception e) {}
		makePayment(builder.build());
	}

	@Override
	protected void onPaymentCanceled(PaymentResponse response) {
	    onPaymentCanceled();
	    finish();
	}

	@Override
	protected void onPaymentFailed(PaymentResponse response) {
		onPaymentFailed();
	    finish();
	}

	@Override
	protected void onPaymentPending(PaymentResponse response) {
	    // Pending does not call finish, so the activity stays open.
	    onPaymentPending();
	}

	@Override
	protected void onPaymentSuccess(PaymentResponse response) {
		onPaymentSuccess();
	    finish();
	}
	
	/**
	 * Both values come from the application's manifest meta-data; a failed package lookup throws,
	 * and onCreate's catch swallows it.
	 */
	private String getFortumoServiceID() throws PackageManager.NameNotFoundException {
	    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	    return applicationInfo.metaData.getString("FORTUMO_SERVICE_ID");
	}
	
	private String getFortumoInAppSecret() throws PackageManager.NameNotFoundException {
	    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	    return applicationInfo.metaData.getString("FORTUMO_IN_APP_SECRET");
	}
	
	static native void onPaymentSuccess();
	static native void onPaymentFailed();
	static native void onPaymentCanceled();
	static native void onPaymentPending();
}
