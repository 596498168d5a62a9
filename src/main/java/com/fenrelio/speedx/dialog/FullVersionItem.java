/*
 * A shop pack entry whose list label is looked up in the shop activity's resources on every
 * toString call rather than being stored.
 */
package com.fenrelio.speedx.dialog;

import com.fenrelio.speedxads.R;

/**
 * Pack entry with a null id, labelled with the catchup_pack string.
 */
final class FullVersionItem extends PackItem
{
	private UpgradeDialog shop;
	FullVersionItem(UpgradeDialog shop)
	{
		super(shop, null);
		this.shop = shop;
	}
	
	@Override
	public final String toString()
	{
		return shop.activity.getResources().getString(R.string.catchup_pack);
	}
}
