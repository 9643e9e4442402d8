/*
 * Lets billing code run work on the game thread or the main thread.
 */
package com.telvinix.billing;

public interface BillingCallback 
{
	public void postToGameThread( Runnable runnable );
	public void postToMainThread( Runnable runnable );
}
