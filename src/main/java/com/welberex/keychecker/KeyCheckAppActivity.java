/*
 * Runs the SMS key purchase screen. onCreate reads pid, gid and uid from the intent extras, loads
 * the country list and UI texts through WelberexPaymentParcer, then builds the whole view in code.
 * Choosing a country in the spinner calls updateSMSInfo, which fills in the SMS instructions and
 * records the number and key shown to the user. The check button passes the typed key to the
 * native checkSMSKey. When the key is accepted, sendBroadcastMessage stores the product hash and
 * announces the payment, and the activity then finishes. buildLayout must run before
 * updateSMSInfo, because updateSMSInfo writes into the text views that buildLayout creates.
 */
package com.welberex.keychecker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class KeyCheckAppActivity extends Activity {
	/**
	 * Maps each country's display name, shown in the spinner in map order, to the value that
	 * getSMSText puts into the per-country resource file name.
	 */
	private LinkedHashMap<String, String> Countries;
	/**
	 * buildLayout reads these values by position 0 to 4, so their order sets which text goes
	 * where. "key_error" is looked up by name. A failed parse leaves this null.
	 */
	private LinkedHashMap<String, String> mUIElements;

	private EditText mKeyEditText;
	private TextView mSMSBigTextView;
	private TextView mSMSSmallTextView;

	/**
	 * gid, pid and uid come from the launching intent. number and key are set by updateSMSInfo and
	 * passed to the help screen.
	 */
	private int gid;
	private int pid;
	private String uid;
	private String number;
	private String key;

	private WelberexPaymentParcer mWelberexPaymentParcer;
	
	/*JNI method for check*/
	private native int checkSMSKey(String inKey, int pid, int gid); 

	/**
	 * "sms", "number" and "rule" are lookup names in the per-country map. The names wrapped in '#'
	 * are placeholders that updateSMSInfo replaces in the template text.
	 */
	private final String COUNTRY_KEY_SMS = "sms";
	private final String COUNTRY_KEY_SMS_KEY = "#sms_key#";
	private final String COUNTRY_KEY_NUMBER = "number";
	private final String COUNTRY_KEY_PID = "#pid#";
	private final String COUNTRY_KEY_GID = "#gid#";
	
	/*Construct main UI for payment activity and set listeners*/
	private View buildLayout() {

		// Copies the text values in map order. If the map has fewer than five entries, store.get
		// throws. If parsing returned null, this line throws.
		List<String> store = new ArrayList<String>(mUIElements.values());

		ScrollView sv = new ScrollView(this);
		sv.setBackgroundDrawable(mWelberexPaymentParcer.getBackground());
		RelativeLayout.LayoutParams svl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		sv.setLayoutParams(svl);
		/* First linear layout */
		LinearLayout scrollViewLayout = new LinearLayout(this);
		scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams scrollViewLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		scrollViewLayout.setLayoutParams(scrollViewLayoutParams);

		/* Adding message for user in top */
		LinearLayout instractionLayout = new LinearLayout(this);		
		instractionLayout.setLayoutParams(getLayoutParams(5,5,5,5));
		
		TextView tv = new TextView(this);
		tv.setTextSize(getMargin(11));
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);

		// The instruction text is followed by the uid in single quotes, for example "<text>
		// 'abc'".
		tv.setText(store.get(0) + " '" + uid +"'");

		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		instractionLayout.addView(tv);
		scrollViewLayout.addView(instractionLayout);
		
		LinearLayout countryLayout = new LinearLayout(this);
		countryLayout.setOrientation(LinearLayout.HORIZONTAL);
		countryLayout.setLayoutParams(getLayoutParams(5,0,5,0));
		
		/* Adding text "Choose country" */
		TextView tvCountryDescription = new TextView(this);
		tvCountryDescription.setText(store.get(1));
		tvCountryDescription.setTextColor(Color.WHITE);
		tvCountryDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
		countryLayout.addView(tvCountryDescription);
		/* Adding field for choose a country */
		Spinner mSpinner = new Spinner(this);
		mSpinner.setBackgroundDrawable(mWelberexPaymentParcer.getSpinnerImage());
		mSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f));
		// The spinner items are the display names. Each selection maps back to its file value at
		// the line that reads Countries.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(Countries.keySet()));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(aa);
		countryLayout.addView(mSpinner);
		scrollViewLayout.addView(countryLayout);
		/* Adding listener for choose country event */
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Translates the chosen display name into its file value and refreshes the SMS
				// text, number and key.
				String key = Countries.get(parent.getItemAtPosition(position));
				updateSMSInfo(key);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		LinearLayout smsInfoLayout = new LinearLayout(this);
		smsInfoLayout.setOrientation(LinearLayout.VERTICAL);
		smsInfoLayout.setLayoutParams(getLayoutParams(5,5,5,5));
		
		/* Add info about SMS */		
		mSMSBigTextView = new TextView(this);		
		mSMSBigTextView.setTextColor(Color.WHITE);
		mSMSBigTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		smsInfoLayout.addView(mSMSBigTextView);
		
		mSMSSmallTextView = new TextView(this);		
		mSMSSmallTextView.setTextSize(getMargin(8));
		mSMSSmallTextView.setTextColor(Color.GRAY);
		mSMSSmallTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		smsInfoLayout.addView(mSMSSmallTextView);

		scrollViewLayout.addView(smsInfoLayout);
		
		TextView tvCheckDescription = new TextView(this);
		tvCheckDescription.setText(store.get(2));
		tvCheckDescription.setTextColor(Color.WHITE);
		tvCheckDescription.setLayoutParams(getLayoutParams(5,0,5,0));
		scrollViewLayout.addView(tvCheckDescription);

		
		mKeyEditText = new EditText(this);
		LayoutParams elp = getLayoutParams(5,0,5,0);
		mKeyEditText.setLayoutParams(elp);
		
		scrollViewLayout.addView(mKeyEditText);
		
		Button checkKeyButton = new Button(this);
		checkKeyButton.setBackgroundDrawable(mWelberexPaymentParcer.getButtonDrawable());
		checkKeyButton.setText(store.get(3));

		// This same LayoutParams object is given to the help button as well, so changing it
		// affects both buttons.
		LayoutParams ckbKeyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ckbKeyParams.setMargins(getMargin(5), getMargin(5), getMargin(5), getMargin(5));
		checkKeyButton.setLayoutParams(ckbKeyParams);

		scrollViewLayout.addView(checkKeyButton);

		checkKeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			
			/* Add listener for Submit Pin button */
			public void onClick(View view) {
				// Any result above zero counts as accepted. Zero or a negative result shows the
				// key_error text and keeps the screen open.
				int valid = checkSMSKey(mKeyEditText.getText().toString(), pid, gid); // if
				// 1 -
				// OK
				if (valid > 0) {
					// The hash is stored and the broadcast sent before finish(), so the payment is
					// recorded even though the screen then closes.
					sendBroadcastMessage();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), mUIElements.get("key_error"), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		Button helpButton = new Button(this);
		helpButton.setBackgroundDrawable(mWelberexPaymentParcer.getButtonDrawable());
		helpButton.setText(store.get(4));
		
		helpButton.setLayoutParams(ckbKeyParams);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Passes the number and key from the most recent updateSMSInfo. If starting
					// the activity throws, for example because it is not declared, the error is
					// only logged.
					Intent i = new Intent();
					i.setClass(getApplicationContext(), PaymentHelpActivity.class);
					i.putExtra(WelberexPaymentUtils.EXTRA_DATA_UID , uid);
					i.putExtra(WelberexPaymentUtils.EXTRA_DATA_SMS_NUMBER, number);
					i.putExtra(WelberexPaymentUtils.EXTRA_DATA_SMS_TEMPLET, key);
					startActivity(i);
				}catch (Exception e) {
					Log.i(WelberexPaymentUtils.TAG, WelberexPaymentUtils.ActivityFailedMessage);
				}

			}
		});
		
		scrollViewLayout.addView(helpButton);
		
		sv.addView(scrollViewLayout);

		return sv;
	}
	

	/**
	 * Margins are given in dp and converted by getMargin. Width fills the parent and height wraps
	 * the content.
	 */
	private LayoutParams getLayoutParams(int left, int top, int right, int bottom){
		LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(getMargin(left), getMargin(top), getMargin(right), getMargin(bottom));		
		return lp;
	}
	
	private int getMargin( int id ) {
		int margin = id; 			
		DisplayMetrics metrics = getResources().getDisplayMetrics();	
		// Truncates toward zero. For example, at density 1.5, a value of 5 becomes 7 (7.5
		// truncated) and 11 becomes 16.
		margin = (int) (margin * metrics.density);
		return margin;
	}

	/* Send broadcast message that payment were successful. Also this method stores success keys into SharePreferences. */
	private String BROADCAST_ACTION = "com.welberex.keychecker.PAYMENT_EVENT";
	private String BROADCAST_PERMISSION = "com.welberex.keychecker.permission.PAYMENT_BROADCAST_PERMISSION";
	/**
	 * Stores getProductHash(gid) under the key String.valueOf(gid), so gid 7 uses the key "7".
	 * This is the value WelberexPaymentKeyChecker.checkPayment compares against.
	 */
	private void sendBroadcastMessage(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		String hash = WelberexPaymentUtils.getProductHash(gid);
		editor.putString(String.valueOf(gid), hash);
		// commit writes synchronously, so the stored value is in place before the broadcast goes
		// out.
		editor.commit();
		
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION);
		i.putExtra(WelberexPaymentUtils.EXTRA_DATA_GID, gid);
		// Only receivers that hold BROADCAST_PERMISSION get this intent, and it carries the gid as
		// an extra.
		sendBroadcast(i, BROADCAST_PERMISSION);
	}

	/**
	 * Loads private_text_<country>.xml. For example, with pid 5 and gid 7, the templet
	 * "X#pid#-#gid#" becomes "X5-7". That result replaces "#sms_key#" in the sms text, and the
	 * number replaces "#sms_number#". A null map or a missing entry throws.
	 */
	private void updateSMSInfo(String country){
		LinkedHashMap<String, String> sm = mWelberexPaymentParcer.getSMSText(country);
		String smsText = sm.get(COUNTRY_KEY_SMS);
		number = sm.get(COUNTRY_KEY_NUMBER);
		key = sm.get(WelberexPaymentUtils.REPLACEMENT_KEY_TEMPLET);
		key = key.replace(COUNTRY_KEY_PID, String.valueOf(pid));
		key = key.replace(COUNTRY_KEY_GID, String.valueOf(gid));
		smsText = smsText.replace(COUNTRY_KEY_SMS_KEY, key);
		smsText = smsText.replace(WelberexPaymentUtils.REPLACEMENT_KEY_SMS_NUMBER, number);
		mSMSBigTextView.setText(smsText);		
		// The "rule" entry is shown as the small gray text and may be null.
		String rule = sm.get("rule");
		mSMSSmallTextView.setText(rule);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getExtras() must not be null. A missing int extra reads as 0 and a missing uid reads as
		// null.
		pid = getIntent().getExtras().getInt(WelberexPaymentUtils.EXTRA_DATA_PID);
		gid = getIntent().getExtras().getInt(WelberexPaymentUtils.EXTRA_DATA_GID);
		uid = getIntent().getExtras().getString(WelberexPaymentUtils.EXTRA_DATA_UID);
		mWelberexPaymentParcer = new WelberexPaymentParcer();
		Countries = mWelberexPaymentParcer.getAvaiableCountries(); 
		mUIElements = mWelberexPaymentParcer.getUIElements();

		setContentView(buildLayout());
		// Passing "" loads private_text_.xml, which supplies the SMS text shown before the spinner
		// reports its selection.
		updateSMSInfo("");

	}
}
