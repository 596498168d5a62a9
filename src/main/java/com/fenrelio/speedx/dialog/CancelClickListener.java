/*
 * Click listener that clears the shop's ready flag, then passes the application context and the
 * shop's context to an external library call.
 */
package com.fenrelio.speedx.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener
{
	private UpgradeDialog shop;

	CancelClickListener(UpgradeDialog shop)
	{
		this.shop = shop;
	}

	@Override
	public final void onClick(View view)
	{
		// While ready is false, GameItemAdapter.isEnabled reports every upgrade row as disabled.
		shop.ready = false;
		com.tapjoy.l.a(shop.getContext().getApplicationContext()).b(shop.getContext());
	}
}
