/*
 * Stand-in for the market's in-app billing interface com.android.vending.billing.IMarketBillingService
 * (version 1), shaped as the AIDL compiler generates it from the interface's .aidl file, with the
 * one method the game calls: sendBillingRequest(Bundle).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest( Bundle bundle ) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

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
			IInterface local = obj.queryLocalInterface( DESCRIPTOR );
			if (local instanceof IMarketBillingService)
			{
				return (IMarketBillingService) local;
			}
			return new Proxy( obj );
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
		{
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString( DESCRIPTOR );
				return true;
			}
			if (code == TRANSACTION_sendBillingRequest)
			{
				data.enforceInterface( DESCRIPTOR );
				Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel( data ) : null;
				Bundle result = sendBillingRequest( request );
				reply.writeNoException();
				if (result != null)
				{
					reply.writeInt( 1 );
					result.writeToParcel( reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
				}
				else
				{
					reply.writeInt( 0 );
				}
				return true;
			}
			return super.onTransact( code, data, reply, flags );
		}

		private static final class Proxy implements IMarketBillingService
		{
			private final IBinder remote;

			Proxy( IBinder remote )
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			@Override
			public Bundle sendBillingRequest( Bundle bundle ) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken( DESCRIPTOR );
					if (bundle != null)
					{
						data.writeInt( 1 );
						bundle.writeToParcel( data, 0 );
					}
					else
					{
						data.writeInt( 0 );
					}
					remote.transact( TRANSACTION_sendBillingRequest, data, reply, 0 );
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel( reply ) : null;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
