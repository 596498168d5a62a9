package com.fenrelio.speedx.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenrelio.speedxads.R;

/**
 * Loading dialog styled with the shop font.
 */
final class ScaledTitleDialog extends LoadingDialog
{
	private UpgradeDialog shop;
	private DisplayMetrics metrics;
	ScaledTitleDialog(UpgradeDialog shop, Context context, String message, DisplayMetrics metrics)
	{
		super(context, message);
		this.shop = shop;
		this.metrics = metrics;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstance)
	{
		// Styling needs the content attached by super.onCreate. The size passed is 9 times
		// scaledDensity in pixels, so 13.5 px at a density of 1.5.
		super.onCreate(savedInstance);
		((TextView)findViewById(R.id.loadingText)).setTypeface(shop.font);
		((TextView)findViewById(R.id.loadingText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * metrics.scaledDensity);
	}
}
