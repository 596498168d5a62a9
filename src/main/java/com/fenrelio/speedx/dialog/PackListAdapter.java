/*
 * Adapter over a fixed array of PackItem rows for the shop. Each row shows the item's text and an
 * optional badge. Positions serve as ids, and rows are recycled through convertView.
 */
package com.fenrelio.speedx.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelio.speedxads.R;

final class PackListAdapter extends BaseAdapter
{
	private UpgradeDialog shop;
	private PackItem[] packs;
	
	public PackListAdapter(UpgradeDialog shop, PackItem ...packs)
	{
		this.shop = shop;
		// The varargs array is kept as given, so the count and order of the rows are fixed at
		// construction.
		this.packs = packs;
	}

	@Override
	public final int getCount()
	{
		return packs.length;
	}

	@Override
	public final Object getItem(int position)
	{
		return packs[position];
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		PackItem item = packs[position];
		View row;
		if (convertView == null)
		{
			// A row is inflated only when no recycled one is offered.
			row = shop.getLayoutInflater().inflate(
				R.layout.pack_list_item, null);
		}
		else
		{
			row = convertView;
		}
		TextView textView = (TextView)row.findViewById(R.id.packListItemText);
		textView.setText(item.toString());
		textView = (TextView)row.findViewById(R.id.packListItemBadge);
		// Compared by reference, so only the exact fullVersionItem instance is badged suggested. That
		// badge takes priority over best value, which otherwise goes to "pack_large" in any letter
		// case.
		if (shop.fullVersionItem == item)
		{
			textView.setText(R.string.suggested_badge);
			textView.setVisibility(View.VISIBLE);
		}
		else if ("pack_large".equalsIgnoreCase(item.packId))
		{
			textView.setText(R.string.bestvalue_badge);
			textView.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE also clears a badge that a recycled row had shown for another item.
			textView.setVisibility(View.GONE);
		}
		return row;
	}

}
