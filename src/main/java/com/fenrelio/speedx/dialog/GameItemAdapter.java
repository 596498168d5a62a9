/*
 * List adapter over the global Upgrades list for the shop dialog. Each row shows the upgrade's
 * name, description, icon, cost or maxed text, an unlocked marker and level stars. A row is
 * enabled only when the shop is ready, the upgrade is neither maxed nor at its unlock limit, and
 * its next cost is within the shop's total coins. areAllItemsEnabled returns false so the list
 * asks isEnabled for each row. Rows are recycled through convertView.
 */
package com.fenrelio.speedx.dialog;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelio.speedx.gamedata.Upgrade;
import com.fenrelio.speedx.gamedata.Upgrades;
import com.fenrelio.speedxads.R;

final class GameItemAdapter extends BaseAdapter
{
	private UpgradeDialog shop;

	GameItemAdapter(UpgradeDialog shop)
	{
		this.shop = shop;
	}

	@Override
	public final boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public final boolean isEnabled(int position)
	{
		// For example, a next cost of 500 with 400 total coins disables the row, while a cost of
		// 400 enables it.
		Upgrade upgrade = Upgrades.getUpgrade(position);
		return !upgrade.isUnlockLimitReached() &&
			!upgrade.isMaxed() && shop.ready &&
			upgrade.getNextCost() <= shop.getTotalCoins();
	}

	@Override
	public final int getCount()
	{
		return Upgrades.getCount();
	}

	@Override
	public final Object getItem(int position)
	{
		return Upgrades.getUpgrade(position);
	}

	@Override
	public final long getItemId(int position)
	{
		// The position doubles as the row id, because the list order comes straight from Upgrades.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View container;
		// Fonts are set only on a fresh inflate, since recycled rows already carry them.
		if (null == convertView)
		{
			LayoutInflater inflater = shop.getLayoutInflater();
			container = inflater.inflate(R.layout.game_item, null);
			TextView textView = (TextView) container.findViewById(R.id.gameItemTitle);
			textView.setTypeface(shop.font);
			textView = (TextView) container.findViewById(R.id.gameItemCost);
			textView.setTypeface(shop.font);
			textView = (TextView) container.findViewById(R.id.gameItemUnlockedText);
			textView.setTypeface(shop.font);
		}
		else
		{
			container = convertView;
		}

		Resources resources = shop.getContext().getResources();
		Upgrade item = Upgrades.getUpgrade(position);

		if (item.isMaxed())
		{
			((TextView) container.findViewById(R.id.gameItemCost)).setText(R.string.upgrade_maxed_text);
		}
		else
		{
			((TextView) container.findViewById(R.id.gameItemCost)).setText(resources.getString(R.string.upgrade_cost_text, item.getNextCost()));
			// This uses the same affordability test as isEnabled: red when the cost is above the
			// total coins, near-white otherwise.
			if (item.getNextCost() > shop.getTotalCoins())
				((TextView) container.findViewById(R.id.gameItemCost)).setTextColor(Color.rgb(0xAA, 0x22, 0x22));
			else
				((TextView) container.findViewById(R.id.gameItemCost)).setTextColor(Color.rgb(0xEE, 0xEE, 0xEE));
		}

		if (item.isUnlockLimitReached())
		{
			// The marker switches between VISIBLE and INVISIBLE rather than GONE, so the row keeps
			// its layout space either way.
			container.findViewById(R.id.gameItemUnlocked).setVisibility(View.VISIBLE);
		}
		else
		{
			container.findViewById(R.id.gameItemUnlocked).setVisibility(View.INVISIBLE);
		}

		((TextView) container.findViewById(R.id.gameItemTitle)).setText(item.getLocalizedName(resources));

		TextView descView = (TextView) container.findViewById(R.id.gameItemDesc);
		// Text and icon are found by name: "<name>_desc" and "ic_<name>" in the
		// com.fenrelio.speedxads package. A missing one gives id 0, which is logged and then
		// still used.
		int descId = resources.getIdentifier(item.name + "_desc", "string", "com.fenrelio.speedxads");
		if (descId == 0)
		{
			System.out.println("DESC ID NOT FOUND: "
					+ item.name);
		}
		descView.setText(resources.getString(descId));

		ImageView img = (ImageView) container.findViewById(R.id.dialogIcon);

		int iconId = resources.getIdentifier("ic_" + item.name, "drawable", "com.fenrelio.speedxads");
		if (iconId == 0)
		{
			System.out.println("ICON ID NOT FOUND: "
					+ item.name);
		}

		img.setImageDrawable(resources.getDrawable(iconId));

		// Shows one star per level up to maxLevel, filled up to the current level, capped at
		// starIds.length. For example, maxLevel 3 and level 1 show one filled and two empty
		// stars, and the rest are hidden.
		for (int starLevel = 0; starLevel < UpgradeDialog.starIds.length; starLevel++)
		{
			if (starLevel + 1 > item.maxLevel)
			{
				container.findViewById(UpgradeDialog.starIds[starLevel]).setVisibility(View.GONE);
			}
			else
			{
				container.findViewById(UpgradeDialog.starIds[starLevel]).setVisibility(View.VISIBLE);
				if (starLevel + 1 <= item.level)
				{
					((ImageView) container.findViewById(UpgradeDialog.starIds[starLevel])).setImageResource(R.drawable.star_filled);
				}
				else
				{
					((ImageView) container.findViewById(UpgradeDialog.starIds[starLevel])).setImageResource(R.drawable.star);
				}
			}
		}

		return container;
	}

}
