/*
 * Credit-pack entry whose toString formats pack_short_desc with CreditStore's value for packId;
 * PackListAdapter uses it as the row text.
 */
package com.fenrelio.speedx.dialog;

import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedxads.R;

class PackItem
{
	String packId;
	private UpgradeDialog shop;

	public PackItem(UpgradeDialog shop, String packId)
	{
		this.shop = shop;
		this.packId = packId;
	}

	@Override
	public String toString()
	{
		return shop.activity.getResources().getString(
			R.string.pack_short_desc, CreditStore.getPackValue(packId));
	}
}
