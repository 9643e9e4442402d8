/*
 * Connects the Android Market in-app billing service (request API version 1) to native game code
 * through one eagerly created shared instance. onStart binds the service, and the connection
 * callback then sends CHECK_BILLING_SUPPORTED and, on success, tells native code on the game
 * thread. Purchase, restore and confirm requests each build a common request bundle and run inside
 * a runnable handed to MainActivity.post. While started, BillingReceiver.billing points at this
 * instance; the notify, purchase-state and response-code methods turn incoming data into native
 * events. Each outcome reaches native code as an item id plus an event code, posted to the game
 * thread; onStop unbinds and clears the receiver's reference.
 */
package com.telvinix.AlabamaSmithPompeii;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.telvinix.billing.MarketConstants;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	
	/**
	 * Event codes passed as the second argument of native onPurchaseEvent, so the native side
	 * reads outcomes by these numbers.
	 */
	final int PURCHASE_EVENT = 0;
	final int REFUND_EVENT = 1;
	final int CANCEL_EVENT = 2;
	final int ERROR_EVENT = 3;
	
	private BillingServiceConnection connection;
	private IMarketBillingService mService;
	/**
	 * Returned by self(); the private constructor keeps this the only instance.
	 */
	private static InAppBilling self = new InAppBilling();
	
	/**
	 * Set only by the connection callback from the CHECK_BILLING_SUPPORTED response, and read by
	 * the guards in requestPurchase and restoreTransactions.
	 */
	private boolean billingSupported = false;
	/**
	 * Result of bindService in onStart; true means the bind was accepted, not that mService is
	 * connected yet.
	 */
	private boolean serviceAvailable = false;
	private static final SecureRandom RANDOM = new SecureRandom();
	public static InAppBilling self() {
		return self;
	}
	private InAppBilling()
	{
           
		
	}
	/**
	 * Native callbacks run on the game thread rather than the caller's thread; when
	 * MainActivity.gameThread is null the event is dropped.
	 */
	private void postPurchaseEventToGameThread(final String itemId, final int event) {
		if(MainActivity.gameThread != null)
			MainActivity.gameThread.post(new Runnable() {				
					@Override
					public void run() {
						onPurchaseEvent(itemId, event);	
					}
				}); 
	}
	public boolean isServiceConnected() {
        synchronized (this) {
                return mService != null;
        }
}

public boolean isBillingSupported() {
        synchronized (this) {
                return billingSupported;
        }
}

public boolean isServiceAvailable() {
        synchronized (this) {
                return serviceAvailable;
        }
}
    
	/**
	 * A notification id only triggers a GET_PURCHASE_INFORMATION request; that request's immediate
	 * response code is the only result handled there.
	 */
	public void onInAppNotify(String notifyId) {
		requestPurchaseInformation(notifyId);
	}
    
	public void onPurchaseStateChanged(String signedData, String signature) {
	    if(signedData == null)
	    	return;
	    
        // Expects a JSON object whose "orders" array holds objects with an integer purchaseState
        // and a string productId. A missing array yields no events, while a malformed element
        // stops the loop and posts one ERROR_EVENT with a null id, after the events for earlier
        // orders have already been posted.
        try {
				JSONObject jObject = new JSONObject(signedData);
				JSONArray jTransactionsArray = jObject.optJSONArray("orders");	
				int numTransactions = 0;
				if (jTransactionsArray != null) {
					numTransactions = jTransactionsArray.length();
				}
				for (int j = 0; j < numTransactions; j++) {
					JSONObject jElement = jTransactionsArray.getJSONObject(j);
					int response = jElement.getInt("purchaseState");
					// Each order posts exactly one event: PURCHASED gives 0, REFUNDED 1, CANCELED
					// 2, and any other state 3, so a refunded order posts (productId, 1).
					MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(response);
					String productId = jElement.getString("productId");
				    if(purchaseState == MarketConstants.PurchaseState.PURCHASED)
				    {
				    	postPurchaseEventToGameThread(productId, PURCHASE_EVENT);
				    }
				    else if(purchaseState == MarketConstants.PurchaseState.REFUNDED)
				    {
				    	postPurchaseEventToGameThread(productId, REFUND_EVENT);

				    }
				    else if(purchaseState == MarketConstants.PurchaseState.CANCELED)
				    {
				    	postPurchaseEventToGameThread(productId, CANCEL_EVENT);
				    }
				    else
				    {
				    	postPurchaseEventToGameThread(productId, ERROR_EVENT);
				    }
				}
			} catch (JSONException e) {
				//посылаем событие в игру
		    	postPurchaseEventToGameThread(null, ERROR_EVENT);
			}	     
	}

    /**
     * This is called when we receive a response code from Google Play for a
     * previous request.
     */
	public void onResponseCode(long requestId, int responseCodeIndex) {
		// Only failures are reported; RESULT_OK posts nothing, and the request id is not used, so
		// the error carries a null item id.
		if(responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
			//посылаем событие в игру
			postPurchaseEventToGameThread(null, ERROR_EVENT);
		}		
    }
    
    /**
     * Implemented in native code; the shown code calls both only from runnables posted to the game
     * thread.
     */
    private static native void onPurchaseEvent(String result, int resultCode);
    private static native void onBillingSupported();
    
    /**
     * Requests the purchase information for the given notification id
     * using the GET_PURCHASE_INFORMATION billing request.
     */
    void requestPurchaseInformation(String notifyId) {
            Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", RANDOM.nextLong());
            request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
            Bundle response = null;
            // If the service is not connected, mService is null and the call throws; that is
            // caught like a remote failure and reported as ERROR_EVENT keyed by the notification
            // id, not a product id.
            try {
               response = mService.sendBillingRequest(request);
            } catch (Exception e) {
               postPurchaseEventToGameThread(notifyId, ERROR_EVENT);
               return;
            }
            int responseCode = response.getInt("RESPONSE_CODE");
	    	if(responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
	    		postPurchaseEventToGameThread(notifyId, ERROR_EVENT);
	    	}        
	}

    /**
     * Header shared by every request: method name, API version 1 and MainActivity's package name;
     * callers add the keys specific to their method.
     */
    private Bundle makeBillingRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", MainActivity.self().getPackageName());
            return request;
    }
	
	/**
     * Binds to the Market billing service.
     */
    void onStart() {
            // A new connection object is made on each start, and unbindService in onStop needs
            // that same object, so starts and stops have to alternate.
            connection = new BillingServiceConnection();
            boolean bindResult = com.telvinix.sf.MainActivity.self().bindService(
                            new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE);
            if (bindResult) {
                    Log.i("billing", "Service bind successful.");
            } else {
                    Log.e("billing", "Could not bind to the MarketBillingService.");
            }
            serviceAvailable = bindResult;
            // Gives the receiver this instance; onStop sets it back to null.
            BillingReceiver.billing = this;
    }

    
	/**
     * Unbinds from the Market billing service.
     */
    void onStop() {
            com.telvinix.sf.MainActivity.self().unbindService(connection);
            BillingReceiver.billing = null;
    }
    
    private final class BillingServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
                // The support check is a synchronous call made inside this callback, as soon as
                // the binder is available.
                mService = IMarketBillingService.Stub.asInterface(service);
                if(mService == null)
                	billingSupported = false;
                else{
                	// проверка
                	Bundle request = makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");
                	Bundle response = null;
                	// If the call fails, billingSupported stays false and native code is never
                	// told billing is available.
                	try {
                	   response = mService.sendBillingRequest(request);
                	} catch (Exception e) {
                		billingSupported = false;
                	   return;
                	}
                	int responseCode = response.getInt("RESPONSE_CODE");
                	// Native onBillingSupported is posted only when the check returns RESULT_OK
                	// and the game thread exists.
                	billingSupported = responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal();
                	if(billingSupported && MainActivity.gameThread != null)
        				MainActivity.gameThread.post(new Runnable() {	        					
        					@Override
        					public void run() {
        						onBillingSupported();	
        					}
        				});
                }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With mService cleared, requestPurchase and restoreTransactions return early;
            // billingSupported keeps its last value until the next connection.
            mService = null;
            
        }

	}
    
    /**
     * Returns true once the request is queued, not when it succeeds, and later failures arrive as
     * ERROR_EVENT for itemId. Returns false, with no event, if the bind failed, the service is
     * disconnected, billing is unsupported or the device is offline.
     */
    public boolean requestPurchase(final String itemId) {
    	if(!serviceAvailable || mService == null || !billingSupported)
    		return false;
    	
    	if(!isOnline())
    		return false;
    	
    	MainActivity.post(new Runnable() {
			@Override
			public void run() {								
		        Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
		        request.putString("ITEM_ID", itemId);
		        Bundle response = null;
		        try {
		                response = mService.sendBillingRequest(request);
		        } catch (Exception e) {
		        	postPurchaseEventToGameThread(itemId, ERROR_EVENT);
		        	return;
		        }
		        int result = response.getInt("RESPONSE_CODE");
		        if (result != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {		                
		                postPurchaseEventToGameThread(itemId, ERROR_EVENT);
		                return;
		        }
		        
		        try
		        {
		            // On RESULT_OK the response carries a PendingIntent, which is launched from
		            // MainActivity to open the Market checkout; the outcome of the purchase is not
		            // known here.
		            PendingIntent pintent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		            com.telvinix.sf.MainActivity.self().startIntentSender(pintent.getIntentSender(), new Intent(), 0, 0, 0);
		        }
		        catch(IntentSender.SendIntentException e)
		        {
		        	postPurchaseEventToGameThread(itemId, ERROR_EVENT);
		        }			
			}
		});
    	
    	return true;
    }
    /**
     * Uses the same guards as requestPurchase but fails silently: it returns nothing, ignores the
     * response and swallows any exception.
     */
    public void restoreTransactions() {
    	if(!serviceAvailable || mService == null || !billingSupported)
    		return;
    	
    	if(!isOnline())
    		return;    	
    	
    	MainActivity.post(new Runnable() {
			@Override
			public void run() {
            	try
            	{
                    long mNonce = new SecureRandom().nextLong();
                    Bundle request = makeBillingRequestBundle("RESTORE_TRANSACTIONS");
                    request.putLong("NONCE", mNonce);
                    mService.sendBillingRequest(request);
            	}
                catch(Exception e){return;}
				
			}
		});
    }
    /**
     * Sends CONFIRM_NOTIFICATIONS with the given string as the only NOTIFY_IDS entry. There is no
     * guard on the connection; it returns true straight away, and a failing request is ignored.
     */
    public boolean sendPurchaseDelivered(final String itemId) {
    	MainActivity.post(new Runnable() {
			@Override
			public void run() {
				Log.e("billing","delivered");
			    Bundle request = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");
			    request.putStringArray("NOTIFY_IDS", new String[] { itemId });
			    try {
					mService.sendBillingRequest(request);
				} catch (Exception e) {
					return;
				}			
			}
		});
    	return true;
    }
  //проверка - онлайн или нет - можно ли покупать
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager)MainActivity.self().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as online; no active network gives false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
