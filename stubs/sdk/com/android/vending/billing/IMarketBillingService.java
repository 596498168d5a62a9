/*
 * Stand-in for the market's in-app billing interface com.android.vending.billing.IMarketBillingService
 * (version 1), shaped as the AIDL compiler generates it from the interface's .aidl file, with the
 * one method the game calls: sendBillingRequest(Bundle). The service is bound in the game's
 * process, so asInterface hands back the service object itself.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest( Bundle bundle ) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IMarketBillingService asInterface( IBinder obj )
		{
			if (obj == null)
			{
				return null;
			}
			// For a binder from another process this returns null. AIDL-generated code wraps such
			// a binder in a Proxy instead.
			return (IMarketBillingService) obj.queryLocalInterface( DESCRIPTOR );
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
