/*
 * Shows a rate-this-app screen whose texts and link come from intent extras that rateMyApp sets.
 * An empty .rated file in internal storage marks the prompt as done. No thanks and rate both
 * create that file, while remind later only closes the screen. rateMyApp opens the screen only
 * while the file is absent.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class RateMyAppActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Drawable icon = null;
		try {
	        // A lookup failure leaves icon null, and the left icon feature is then neither
	        // requested nor set.
	        icon = getPackageManager().getApplicationIcon(getPackageName());
		} catch (PackageManager.NameNotFoundException e){}
        // Window features must be requested before setContentView, while the feature drawable is
        // set after the layout is in place, which is why the icon steps sit on both sides of the
        // layout call.
        if(icon != null)
        	requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.rate_my_app);
        // The keys read here match the ones rateMyApp puts in the intent.
        Bundle extras = getIntent().getExtras();
        if(icon != null)
        	getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
        
        TextView rateTextView = (TextView) findViewById(R.id.rate_text);
        rateTextView.setText(extras.getString("text"));
        TextView headerTextView = (TextView) findViewById(R.id.rate_my_app_header);
        headerTextView.setText(extras.getString("header"));
        
        Button noThanksButton = (Button)findViewById(R.id.button_no_thanks);
        noThanksButton.setText(extras.getString("cancelText"));
        noThanksButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {        
        		setRated();
        		finish();
        	}
        });
        
        final String rateLink = extras.getString("rateLink");
        Button rateButton = (Button)findViewById(R.id.button_rate_it);
        rateButton.setText(extras.getString("rateText"));
        rateButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// If no app can open rateLink, the error is ignored and the prompt is still closed
        		// and marked rated.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse(rateLink));
        		try {
        			startActivity(intent);
        		} catch (Throwable e) {
        		}
        		finish();
        		setRated();
        	}
        });
        
        Button remindButton = (Button)findViewById(R.id.button_remind_me_later);
        remindButton.setText(extras.getString("remindText"));
        remindButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Leaves no marker, so a later rateMyApp call shows the prompt again.
        		finish();
        	}
        });
	}

	private static boolean isRated(Activity activity)
	{
		return new File(activity.getFilesDir(), ".rated").exists();
	}
	
	private void setRated()
	{
		// If creating the file fails, the error is dropped and the prompt can appear again.
		if(!isRated(this)) {
			try {
				new File(getFilesDir(), ".rated").createNewFile();
			} catch (IOException e) {
			}
		}
	}
	
	public static void rateMyApp(Activity activity, String header, String text, String cancelText, String rateText, String remindText, String rateLink)
	{
		// Only the presence of the marker file is checked, so once it exists this call does
		// nothing.
		if(!isRated(activity)){
			Intent intent = new Intent(activity, RateMyAppActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("header", header);
			intent.putExtra("text", text);
			intent.putExtra("cancelText", cancelText);
			intent.putExtra("rateText", rateText);
			intent.putExtra("remindText", remindText);
			intent.putExtra("rateLink", rateLink);
			activity.startActivity(intent);
        }
	}
}
