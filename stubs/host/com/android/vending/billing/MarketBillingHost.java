/*
 * Stand-in for the market app's in-app billing service (version 1), which the host (the start, a
 * test) binds in place of the market's service. It answers unpaid: billing is supported, and each
 * purchase request ends as cancelled by the user, with no purchase state reported. Only a test's
 * own call of reportPurchase (or reportRefund) makes it report an order, through the market's
 * broadcasts.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Keeps each reported order in unconfirmed, under a notification id counting up from 1, until a
 * CONFIRM_NOTIFICATIONS request names it, and GET_PURCHASE_INFORMATION returns those orders as
 * JSON. Unlike the market, whose checkout screen leaves the outcome to the buyer, every
 * REQUEST_PURCHASE here is answered on the main looper with RESULT_USER_CANCELED.
 */
public final class MarketBillingHost extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int PURCHASED = 0;
	private static final int REFUNDED = 2;

	private final Application app;
	private final Handler handler = new Handler( Looper.getMainLooper() );
	// notification id -> { product id, purchase state }, until the game confirms it
	private final LinkedHashMap<String, Object[]> unconfirmed = new LinkedHashMap<String, Object[]>();
	private long nextRequestId = 1;
	private int nextNotificationId = 1;

	public MarketBillingHost( Application app )
	{
		this.app = app;
	}

	/** Answers the app's binds to the market's billing service from now on. */
	public void bindInPlaceOfMarket()
	{
		Intent bind = new Intent( "com.android.vending.billing.MarketBillingService.BIND" ).setPackage( "com.android.vending" );
		Shadows.shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind,
				new ComponentName( "com.android.vending", "com.android.vending.billing.MarketBillingService" ), this );
	}

	@Override
	public Bundle sendBillingRequest( Bundle request )
	{
		String method = request.getString( "BILLING_REQUEST" );
		final String packageName = request.getString( "PACKAGE_NAME" );
		Bundle response = new Bundle();
		response.putInt( "RESPONSE_CODE", RESULT_OK );
		if ("CHECK_BILLING_SUPPORTED".equals( method ))
		{
			return response;
		}

		final long requestId = nextRequestId++;
		response.putLong( "REQUEST_ID", requestId );
		if ("REQUEST_PURCHASE".equals( method ))
		{
			Intent checkout = new Intent( "com.android.vending.billing.CHECKOUT" ).setPackage( "com.android.vending" )
					.putExtra( "ITEM_ID", request.getString( "ITEM_ID" ) );
			response.putParcelable( "PURCHASE_INTENT", PendingIntent.getActivity( app, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE ) );
			// The buyer leaves the checkout without paying.
			post( new Intent( "com.android.vending.billing.RESPONSE_CODE" ).setPackage( packageName )
					.putExtra( "request_id", requestId ).putExtra( "response_code", RESULT_USER_CANCELED ) );
		}
		else if ("GET_PURCHASE_INFORMATION".equals( method ))
		{
			// The signature is an empty string, while the market signs inapp_signed_data with the
			// developer's private key. Each order's purchaseTime is the time of this request, not
			// of the purchase.
			post( new Intent( "com.android.vending.billing.PURCHASE_STATE_CHANGED" ).setPackage( packageName )
					.putExtra( "inapp_signed_data", orders( request.getLong( "NONCE" ), request.getStringArray( "NOTIFY_IDS" ), packageName ) )
					.putExtra( "inapp_signature", "" ) );
		}
		else if ("CONFIRM_NOTIFICATIONS".equals( method ))
		{
			for (String id : request.getStringArray( "NOTIFY_IDS" ))
			{
				unconfirmed.remove( id );
			}
		}
		return response;
	}

	/** A test's call: the market tells the app that productId was bought and paid. */
	public void reportPurchase( String productId )
	{
		report( productId, PURCHASED );
	}

	/** A test's call: the market tells the app that the order of productId was refunded. */
	public void reportRefund( String productId )
	{
		report( productId, REFUNDED );
	}

	private void report( String productId, int state )
	{
		String id = String.valueOf( nextNotificationId++ );
		unconfirmed.put( id, new Object[] { productId, state } );
		app.sendBroadcast( new Intent( "com.android.vending.billing.IN_APP_NOTIFY" ).setPackage( app.getPackageName() )
				.putExtra( "notification_id", id ) );
	}

	private String orders( long nonce, String[] notifyIds, String packageName )
	{
		try
		{
			JSONArray orders = new JSONArray();
			for (String id : notifyIds)
			{
				Object[] order = unconfirmed.get( id );
				if (order != null)
				{
					orders.put( new JSONObject().put( "notificationId", id ).put( "orderId", "order-" + id )
							.put( "packageName", packageName ).put( "productId", order[0] )
							.put( "purchaseTime", System.currentTimeMillis() ).put( "purchaseState", order[1] ) );
				}
			}
			return new JSONObject().put( "nonce", nonce ).put( "orders", orders ).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException( e );
		}
	}

	private void post( final Intent broadcast )
	{
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				app.sendBroadcast( broadcast );
			}
		} );
	}
}
