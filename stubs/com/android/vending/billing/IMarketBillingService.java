/*
 * Stand-in for the Market's billing service interface (IMarketBillingService.aidl), which the app
 * store provides; here a local Binder, so that a service in the same process can be bound.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Remote binders give null; AIDL stubs return a proxy.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
