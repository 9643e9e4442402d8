/*
 * A singleton that talks to the market billing service bound in onStart and reports purchase
 * outcomes to native code through onPurchaseEvent, always posted to the game thread. Purchase,
 * restore and confirm requests are built and sent on the main thread. requestPurchase launches the
 * returned purchase intent and records the request id under its product. Replies come back through
 * onResponseCode, which matches recorded request ids, and through onPurchaseStateChanged, which
 * accepts signed data only if it carries a nonce issued here. onStart must run first, because
 * request bundles and the connectivity check use the stored activity.
 */
package com.telvinix.billing;

import android.app.Activity;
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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling 
{
	/**
	 * Event types passed to onPurchaseEvent as its second argument.
	 */
	final private int PURCHASE_EVENT_CANCEL = 0;
	final private int PURCHASE_EVENT_ERROR = 1;
	final private int PURCHASE_EVENT_PURCHASE = 2;
	final private int PURCHASE_EVENT_REFUND = 3;
	
	/**
	 * Created eagerly; the private constructor leaves self() as the only way to get an instance.
	 */
	private static InAppBilling self = new InAppBilling();
	
	private IMarketBillingService marketService;
	private BillingServiceConnection connection;
	
	private BillingCallback billingCallback = null;
	private Activity activity;
	
	private boolean billingSupported = false;
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Holds nonces sent with requests. Each one is removed by the first reply that carries it, so
	 * a replayed reply is rejected.
	 */
	private final Set<Long> knownNonces = new HashSet<Long>();
	
	/**
	 * Maps each product id to its outstanding request ids, so a later response code can be traced
	 * back to a product.
	 */
	private HashMap<String, ArrayList<Long>> itemsPurchaseRequests = new HashMap<String, ArrayList<Long>>();
	
	/**
	 * Holds the result of bindService, meaning the bind was accepted. It does not mean the
	 * connection is up; marketService shows that.
	 */
	private boolean serviceAvailable = false;
	
	private static native void onPurchaseEvent( String productId, int type );
	public static native boolean isItemPurchased(String signedData, String signature);

	
	public static InAppBilling self()
	{
		return self;
	}
	
	/**
	 * The flags and the service reference are written by connection callbacks and setters, and are
	 * read under the same lock.
	 */
	public boolean isBillingSupported()
	{
		synchronized( this )
		{
			return billingSupported;
		}
	}
	
	public boolean isServiceAvailable()
	{
		synchronized( this )
		{
			return serviceAvailable;
		}
	}

	public boolean isServiceConnected()
	{
		synchronized( this )
		{
			return (marketService != null);
		}
	}

	/**
	 * Runs synchronously on the caller's thread, unlike the posted requests. It asks for purchase
	 * information on the notified id with a fresh nonce, so that the later state change is
	 * accepted. The request id is kept so onResponseCode can match it.
	 */
	public void onInAppNotify( final String productId )
	{

		if ( !isServiceConnected() )
		{
			return;
		}
		
		Bundle request = makeBillingRequestBundle( "GET_PURCHASE_INFORMATION" );
		
		request.putLong( "NONCE", generateNonce() );
		request.putStringArray( "NOTIFY_IDS", new String[] { productId } );

		Bundle response;
		
		try
		{
			response = marketService.sendBillingRequest(request);
		}
		catch( Exception e )
		{
			postPurchaseEventToGameThread(productId,PURCHASE_EVENT_ERROR);
			return;
		}
		
		int responseCode = response.getInt("RESPONSE_CODE");
		
		// Response codes are compared with enum ordinals, so the order of the ResponseCode
		// constants must match the integers the service returns.
		if ( responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal() )
		{
			postPurchaseEventToGameThread(productId,PURCHASE_EVENT_ERROR);
		}
		else
		{
			long requestId = response.getLong( "REQUEST_ID" );
			addRequest( productId, requestId );
		}
	}


	public void onPurchaseStateChanged( String signedData, String signature )
	{
		if ( signedData == null )
		{
			return;
		}
		
		JSONObject jObject;
		JSONArray jTransactionsArray = null;
		int numTransactions = 0;
		try
		{
			jObject = new JSONObject( signedData );

			// A nonce that is unknown or already used drops the whole message. A missing nonce
			// reads as 0 through optLong.
			if ( !removeNonce( jObject.optLong("nonce") ) )
			{
				return;
			}

			// With no "orders" array the count stays 0 and no event is posted.
			jTransactionsArray = jObject.optJSONArray("orders");
			if ( jTransactionsArray != null )
			{
				numTransactions = jTransactionsArray.length();
			}
		}
		catch ( JSONException e)
		{
			return;
		}
		
		for( int i = 0; i < numTransactions; ++i)
		{
			JSONObject jElement;
			
			try
			{
				jElement = jTransactionsArray.getJSONObject(i);
				int response = jElement.getInt("purchaseState");
				MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(response);
				String productId = jElement.getString("productId");

				// Each order posts exactly one event. Any state other than purchased, refunded or
				// canceled is reported as an error.
				if ( purchaseState == MarketConstants.PurchaseState.PURCHASED )
				{
					postPurchaseEventToGameThread(productId,PURCHASE_EVENT_PURCHASE);
				}
				else if ( purchaseState == MarketConstants.PurchaseState.REFUNDED )
				{
					postPurchaseEventToGameThread(productId,PURCHASE_EVENT_REFUND);
				}
				else if ( purchaseState == MarketConstants.PurchaseState.CANCELED )
				{
					postPurchaseEventToGameThread(productId,PURCHASE_EVENT_CANCEL);
				}
				else
				{
					postPurchaseEventToGameThread(productId,PURCHASE_EVENT_ERROR);
				}
			}
			catch ( JSONException e)
			{
				// A malformed order stops the loop: events for earlier orders have already been
				// posted, and later orders are skipped.
				return;
			}
		}
	}

	/**
	 * Ids not found here are ignored, for example those from restore or confirm requests, which
	 * are never recorded. An OK code posts nothing, since the outcome arrives through
	 * onPurchaseStateChanged. The request is removed in either case.
	 */
	public void onResponseCode( long requestId, int responseCodeIndex )
	{
		String productId = getItemByRequestId(requestId);
		if ( productId != null )
		{
			if ( responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal() )
			{
				postPurchaseEventToGameThread(productId, PURCHASE_EVENT_ERROR);
			}
			
			removeRequest( productId, requestId );
		}
	}

	/**
	 * True only means the checks passed and the request was posted; the real outcome arrives later
	 * as purchase events.
	 */
	public boolean requestPurchase( final String itemId )
	{
		boolean result = false;
		if ( isServiceAvailable() &&
				isServiceConnected() &&
				isBillingSupported() &&
				isOnline())
		{
			result = true;
		}
		else
		{
			return result;
		}
		
		billingCallback.postToMainThread( new Runnable()
		{
			public void run()
			{
				Bundle request = makeBillingRequestBundle( "REQUEST_PURCHASE" );
				request.putString( "ITEM_ID", itemId );

				Bundle response;
				
				try
				{
					response = marketService.sendBillingRequest(request);
				}
				catch( Exception e )
				{
					postPurchaseEventToGameThread(itemId,PURCHASE_EVENT_ERROR);
					return;
				}
				
				int result = response.getInt("RESPONSE_CODE");
				
				if ( result != MarketConstants.ResponseCode.RESULT_OK.ordinal() )
				{
					postPurchaseEventToGameThread(itemId,PURCHASE_EVENT_ERROR);
				}
				else
				{
					PendingIntent pintent;
					try
					{
						pintent = (PendingIntent)response.getParcelable("PURCHASE_INTENT");
						// Launches the purchase screen from the stored activity, with an empty
						// fill-in intent and no flag changes.
						activity.startIntentSender(pintent.getIntentSender(), new Intent(), 0, 0, 0);
					}
					catch( IntentSender.SendIntentException e )
					{
						postPurchaseEventToGameThread(itemId,PURCHASE_EVENT_ERROR);
						return;
					}

					// The id is recorded only after the intent has launched, so a failed launch
					// leaves nothing to match.
					long requestId = response.getLong("REQUEST_ID");

					addRequest( itemId, requestId );
				}
			}
		});
		return result;
	}

	/**
	 * The registered nonce lets the resulting state changes pass the check in
	 * onPurchaseStateChanged. Failures are swallowed and produce no event.
	 */
	public void restoreTransactions()
	{
		billingCallback.postToMainThread( new Runnable()
		{
			public void run()
			{
				try 
				{
					long mNonce = generateNonce();

					Bundle request = makeBillingRequestBundle( "RESTORE_TRANSACTIONS" );

					request.putLong( "NONCE", mNonce );

					marketService.sendBillingRequest( request );
				} 
				catch( Exception e) 
				{

				}
			}
		});
	}

	/**
	 * Sends itemId as the notification id to confirm. It returns true whatever the outcome,
	 * because the request runs later on the main thread.
	 */
	public boolean sendPurchaseDelivered( final String itemId )
	{
		billingCallback.postToMainThread( new Runnable()
		{
			public void run()
			{
				Bundle request = makeBillingRequestBundle( "CONFIRM_NOTIFICATIONS" );				
				request.putStringArray( "NOTIFY_IDS", new String[] { itemId } );
				
				try 
				{
					marketService.sendBillingRequest( request );
				} 
				catch( Exception e ) 
				{

				}
			}
		});
		return true;
	}
	
	public void setBillingSupported(boolean billingSupported) 
	{
		synchronized(this) 
		{
			this.billingSupported = billingSupported;
		}
	}

	public void setMarketService(IMarketBillingService marketService) 
	{
		synchronized( this )
		{
			this.marketService = marketService;
		}
	}

	public void setServiceAvailable( boolean serviceAvailable )
	{
		synchronized( this )
		{
			this.serviceAvailable = serviceAvailable;
		}
	}
	
	/**
	 * Creates the product's list on first use. A request id already present is logged and not
	 * added again.
	 */
	private void addRequest( String itemId, Long requestId )
	{
		if (!itemsPurchaseRequests.containsKey(itemId))
		{
			itemsPurchaseRequests.put(itemId, new ArrayList<Long>());
		}
		ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);

		if (requests.contains(requestId)) 
		{
			Log.e("billing", "Duplicate requests. Item: " + itemId + "  request: " + requestId.toString());
		} 
		else 
		{
			requests.add(requestId);
		}
	}

	/**
	 * The nonce is registered before it is returned, and therefore before any request carrying it
	 * is sent, so the reply always finds it. The set has its own lock, separate from this.
	 */
	private long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		synchronized( knownNonces )
		{
			knownNonces.add( nonce );
		}
		return nonce;
	}

	private boolean removeNonce( long nonce )
	{
		synchronized( knownNonces )
		{
			return knownNonces.remove( nonce );
		}
	}

	/**
	 * Linear scan that returns the first product whose list holds the id, or null if none does.
	 */
	private String getItemByRequestId( Long requestId )
	{
		for( Map.Entry<String, ArrayList<Long>> item : itemsPurchaseRequests.entrySet() )
		{
			for (Long request : item.getValue()) 
			{
				if ( request.equals( requestId ) ) 
				{
					return item.getKey();
				}
			}
		}
		
		return null;
	}

	/**
	 * Every request carries its method, API version 1 and the package name of the activity set in
	 * onStart.
	 */
	private Bundle makeBillingRequestBundle( String method )
	{
		Bundle request = new Bundle();
		request.putString( "BILLING_REQUEST", method );
		request.putInt( "API_VERSION", 1 );
		request.putString( "PACKAGE_NAME", activity.getPackageName() );
		
		return request;
	}

	/**
	 * When connected, it stores the service interface and then probes CHECK_BILLING_SUPPORTED.
	 * Billing is marked supported only on RESULT_OK; a null interface or any exception marks it
	 * unsupported.
	 */
	private final class BillingServiceConnection implements ServiceConnection 
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			setMarketService( IMarketBillingService.Stub.asInterface(service) );
			
			if ( marketService == null )
			{
				setBillingSupported( false );
			}
			else
			{
				Bundle request = makeBillingRequestBundle( "CHECK_BILLING_SUPPORTED" );
				Bundle response;
				
				try
				{
					response = marketService.sendBillingRequest(request);
				}
				catch( Exception e )
				{
					setBillingSupported(false);
					return;
				}
				
				int responseCode = response.getInt("RESPONSE_CODE");
				
				if ( responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal() )
				{
					setBillingSupported(true);
				}
				else
				{
					setBillingSupported(false);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) 
		{
			// Clearing the service makes isServiceConnected false and onInAppNotify return early.
			// billingSupported keeps its last value.
			setMarketService( null );
		}
	}

	private void postPurchaseEventToGameThread( final String productId, final int eventType )
	{
		// Without a callback, the event is dropped silently.
		if (billingCallback != null)
		{
			billingCallback.postToGameThread(new Runnable()
			{
				public void run()
				{
					onPurchaseEvent(productId,eventType);
				}
			});
		}
	}

	/**
	 * Emptied lists stay in the map. An unknown product or id is only logged.
	 */
	private void removeRequest( String itemId, Long requestId )
	{
		if (itemsPurchaseRequests.containsKey( itemId ))
		{
			ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
			if ( requests.contains(requestId ) )
			{
				requests.remove( requestId );
			}
			else
			{
				Log.e("billing", "Request not found. Item: " + itemId + "  request: " + requestId.toString());
			}
		}
		else
		{
			Log.e("billing", "Request not found. Item: " + itemId + "  request: " + requestId.toString());
		}
	}

	/**
	 * The connection arrives later and on its own, so billingSupported is set some time after this
	 * returns. Publishing this instance to BillingReceiver.billing links it to the receiver, and
	 * onStop undoes that.
	 */
	public void onStart( BillingCallback callback, Activity activity )
	{
		billingCallback = callback;
		this.activity = activity;

		connection = new BillingServiceConnection();

		boolean bindResult = activity.bindService(
		           new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), 
		           connection,
		           Context.BIND_AUTO_CREATE);
		this.setServiceAvailable(bindResult);
		
		BillingReceiver.billing = this;
	}

	/**
	 * Unbinds the connection stored by onStart and clears the receiver's reference; the other
	 * fields keep their values.
	 */
	public void onStop()
	{
		activity.unbindService(connection);
		BillingReceiver.billing = null;
	}

	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    // A network that is still connecting counts as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private InAppBilling () 
	{
		
	}
}
