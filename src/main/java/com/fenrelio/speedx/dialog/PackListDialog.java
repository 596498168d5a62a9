/*
 * Windowed dialog that lists the small, medium and large credit packs followed by the shop's
 * fullVersionItem. Item clicks go to the shop, which serves as the list's item click listener. The
 * content is added at a width of 390 scaled pixels.
 */
package com.fenrelio.speedx.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedxads.R;

final class PackListDialog extends GameDialog
{
	private UpgradeDialog shop;
	private ListView packList;
	private DisplayMetrics metrics;

	PackListDialog(UpgradeDialog shop, GameActivity activity, DisplayMetrics metrics)
	{
		super(activity, false);
		this.shop = shop;
		this.metrics = metrics;
	}

	@Override
	protected final void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setTitle(activity.getString(R.string.accelerator_tip));
		View contentView = getLayoutInflater().inflate(R.layout.pack_list, null);
		packList = (ListView)contentView.findViewById(R.id.packList);
		packList.setBackgroundColor(Color.rgb(34, 34, 34));
		// The fourth row is shop.fullVersionItem, which PackListAdapter badges as suggested.
		packList.setAdapter(new PackListAdapter(shop, new PackItem(shop, "pack_small"),
			new PackItem(shop, "pack_medium"), new PackItem(shop, "pack_large"), shop.fullVersionItem));
		packList.setOnItemClickListener(shop);
		// The width scales with font density: at a scaledDensity of 1.5 it comes to 585 px.
		final int SUGGESTED_PACK_DIALOG_LAYOUT_WIDTH = (int)(390 * metrics.scaledDensity);
		((LinearLayout)findViewById(R.id.dialogContent)).addView(contentView, SUGGESTED_PACK_DIALOG_LAYOUT_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected final View getDefaultFocus()
	{
		// Focus falls back to the first visible row; getChildAt returns null when the list has no
		// children.
		return packList.getChildAt(0);
	}
}
