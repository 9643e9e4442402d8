/*
 * Shows a Subscriber view in its own activity. The static subscribe method stores the game name
 * and starts this activity. onCreate then centres an empty layout, hands it to a new Subscriber
 * with this activity as listener, and shows it. When the subscriber reports it is hidden, the
 * activity finishes.
 */
package com.Welberex.WelberexSubscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

public class SubscriberActivity extends Activity implements Subscriber.SubscriberListener
{
	/**
	 * Static, so the name passed to subscribe reaches onCreate. It must be set before the activity
	 * starts, or Subscriber receives null.
	 */
	private static String gameName;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	LinearLayout root = new LinearLayout(this);
    	root.setGravity(android.view.Gravity.CENTER);
    	
    	LinearLayout layout = new LinearLayout(this);
    	root.addView(layout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
    													   android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    	
        Subscriber subscriber = new Subscriber(gameName, this, layout);
        subscriber.setSubscriberListener(this);
        
        setContentView(root);

        subscriber.showView();
    }
    
    public static void subscribe(Activity activity, String game)
    {
    	gameName = game;
    	
    	Intent myIntent = new Intent(activity, SubscriberActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    	
    	activity.startActivity(myIntent);
    }

	@Override
	public void OnSubscriberShow()
	{
		
	}

	@Override
	public void OnSubscriberHide()
	{
		// Hiding the subscriber view closes the whole activity.
		finish();		
	}
}
