/*
 * Shows a scrollable help screen about paying by SMS, with a single button that closes it.
 * onCreate reads the uid, sms_number and templet extras from the starting intent, then gets the
 * ordered help strings from the payment parser. It then builds the view tree. The layout uses
 * those strings by position: the uid label, the title, the help text, the extra note and the
 * button caption. Placeholders in the help text are filled from the extras, and every margin and
 * text size given in dip is scaled by the screen density.
 */
package com.welberex.keychecker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Help activity that describes payments by sms.
 */
public class PaymentHelpActivity extends Activity {
	/**
	 * Read only by position through its values, so the insertion order of the map sets which text
	 * lands in which view.
	 */
	private LinkedHashMap<String, String> mUIElements;
	private WelberexPaymentParcer mWelberexPaymentParcer;
	private String templet;
	private String sms_number;
	private String uid;
	
	/**
	 * Creates the layout of this activity.
	 */
	private View buildLayout() {
		// The map must hold at least five values, or get(4) throws IndexOutOfBoundsException.
		List<String> UIElements = new ArrayList<String>(mUIElements.values());
		
		ScrollView mainLayout_scroll = new ScrollView(this);
		mainLayout_scroll.setBackgroundDrawable(mWelberexPaymentParcer.getBackground());
		RelativeLayout.LayoutParams params_LL_FULL_SCREEN = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT);
		mainLayout_scroll.setLayoutParams(params_LL_FULL_SCREEN);
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));

		LinearLayout uidLayout =  new LinearLayout(this);
		uidLayout.setLayoutParams(getLayoutParams(5,5,5,5));
		TextView uidText = new TextView(this);
		uidText.setTextColor(Color.WHITE);
		// getMargin scales 11 by density first, so on a density 2.0 screen the value passed is 22,
		// and setTextSize(float) reads it as sp.
		uidText.setTextSize(getMargin(11));
		uidText.setGravity(Gravity.CENTER_HORIZONTAL);
		// For a label "ID" and uid 42 the text reads ID '42'.
		uidText.setText(UIElements.get(0) + " "
				+ "'" + uid + "'");
		uidText.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		uidLayout.addView(uidText);
		mainLayout.addView(uidLayout);
		
		LinearLayout titleLayout =  new LinearLayout(this);
		titleLayout.setLayoutParams(getLayoutParams(5,5,5,10));
		TextView titleText = new TextView(this);
		titleText.setTextSize(getMargin(11));
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		titleText.setText(UIElements.get(1));
		titleText.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		titleLayout.addView(titleText);
		mainLayout.addView(titleLayout);
		
		LinearLayout helpLayout =  new LinearLayout(this);
		helpLayout.setOrientation(LinearLayout.VERTICAL);
		helpLayout.setLayoutParams(getLayoutParams(5,5,5,5));
		TextView helpText = new TextView(this);
		helpText.setTextColor(Color.WHITE);
		// A missing templet or sms_number extra makes String.replace receive null and throw
		// NullPointerException.
		helpText.setText(getHelpText(UIElements.get(2)));
		helpText.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		helpLayout.addView(helpText);
		mainLayout.addView(helpLayout);
		
		TextView extraTextView = new TextView(this);
		extraTextView.setText(UIElements.get(3));
		extraTextView.setTextColor(Color.WHITE);
		extraTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		extraTextView.setLayoutParams(getLayoutParams(5,10,5,10));
		mainLayout.addView(extraTextView);

		Button mainButton = new Button(this);
		mainButton.setBackgroundDrawable(mWelberexPaymentParcer.getButtonDrawable());
		mainButton.setText(UIElements.get(4));
		final LinearLayout.LayoutParams callButtonParams =
			new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		callButtonParams.setMargins(getMargin(5), getMargin(5), getMargin(5), getMargin(5));
		mainButton.setLayoutParams(callButtonParams);
		mainLayout.addView(mainButton);
		// The button only closes the screen and returns to the previous activity.
		mainButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The ScrollView holds this one column as its only child, so content taller than the
		// screen can scroll.
		mainLayout_scroll.addView(mainLayout);
		return mainLayout_scroll;
	}
	
	/**
	 * Fills help text. It replaces the #templet# and #sms_number#
	 * placeholders with real values.
	 * 
	 * @param elt - source help string
	 */
	
	private String getHelpText (String elt){
		// templet is substituted before sms_number, so a templet value containing #sms_number#
		// also gets the number put into it.
		return elt.replace("#templet#", templet).
			replace("#sms_number#", sms_number);
	}
	
	/**
	 * Builds Layout parameters from margins given in dip.
	 */
	private LayoutParams getLayoutParams(int margLeft, int margTop,
			int margRight, int margBottom) {
		// Full width, wrap height. For example, margins (5,5,5,10) at density 2.0 become
		// 10,10,10,20 pixels.
		LayoutParams retParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		retParams.setMargins(getMargin(margLeft), getMargin(margTop),
				getMargin(margRight), getMargin(margBottom));

		return retParams;
	}

	/**
	 * Calculates margin size in device pixels.
	 */
	
	private int getMargin(int size) {
		// The cast truncates, so 5 dip at density 1.5 gives 7.5, which becomes 7 pixels.
		return (int) (size * getResources().getDisplayMetrics().density);
	}
	
	
	@Override
	protected void onCreate(Bundle val) {
		super.onCreate(val);
		// Must come before setContentView, or Android throws AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No null check is made, so the intent must carry extras, or getString is called on null.
		Bundle extras = getIntent().getExtras();
		uid = extras.getString("uid");
		sms_number = extras.getString("sms_number");
		templet = extras.getString("templet");
		mWelberexPaymentParcer = new WelberexPaymentParcer();
		// The extras are stored before buildLayout runs, because getHelpText reads templet and
		// sms_number during the build.
		mUIElements = mWelberexPaymentParcer.getUIElementsForHelp();
		setContentView(buildLayout());
	}

}
