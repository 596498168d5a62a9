/*
 * Handler that applies shop results on its thread. Message 3 stores a loaded balance, and 4 shows
 * the error view for a failed balance request. Message 1 dismisses loading, refreshes the coins
 * and the list, and fades out. Message 2 dismisses loading and shows purchaseDialog.
 */
package com.fenrelio.speedx.dialog;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedxads.R;

final class ShopUpdateHandler extends Handler
{
	private UpgradeDialog shop;
	ShopUpdateHandler(UpgradeDialog shop)
	{
		this.shop = shop;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{

		// Stores arg1 as the base coins, rereads stored credits and marks the shop ready.
		// balanceRequestDone runs in every case, but views update only while the shop is showing.
		case 3:
			shop.baseCoins = msg.arg1;
			shop.coins = CreditStore.getCredits(PreferenceManager.getDefaultSharedPreferences(shop.activity), shop.activity);
			shop.ready = true;
			shop.balanceRequestDone();
			if (shop.isShowing())
			{
				shop.showReadyState();
				shop.adapter.notifyDataSetChanged();
			}
			break;

		case 4:
			// A failed request still ends through balanceRequestDone, and then the inline progress
			// gives way to the error container.
			shop.balanceRequestDone();
			if (shop.isShowing())
			{
				shop.findViewById(R.id.shop_inline_progress).setVisibility(View.INVISIBLE);
				shop.findViewById(R.id.shopErrorContainer).setVisibility(View.VISIBLE);
			}
			break;

		// Unlike 3 and 4, this case does not check isShowing before it updates views.
		case 1:
			shop.loadingDialog.dismiss();
			TextView coinsText = (TextView)shop.findViewById(R.id.shop_coins);
			coinsText.setText(shop.getContext().getResources().getString(R.string.shop_coins, shop.getTotalCoins()));
			shop.adapter.notifyDataSetChanged();
			shop.playFadeOut();
			break;
			
		case 2:
			// The loading dialog closes before purchaseDialog opens.
			shop.loadingDialog.dismiss();
			shop.purchaseDialog.show();
			break;
		}
	}
}
