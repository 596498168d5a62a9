/*
 * Shop button click: opens the market through the activity when billing is available, and
 * otherwise shows the shop's pack list dialog.
 */
package com.fenrelio.speedx.dialog;

import android.view.View;

final class ShopButtonListener implements View.OnClickListener
{
	private UpgradeDialog shop;

	ShopButtonListener(UpgradeDialog shop)
	{
		this.shop = shop;
	}

	@Override
	public final void onClick(View view)
	{
		if (shop.billingAvailable)
		{
			shop.activity.openSpeedxMarket();
		}
		else
		{
			shop.listDialog.show();
		}
	}
}
