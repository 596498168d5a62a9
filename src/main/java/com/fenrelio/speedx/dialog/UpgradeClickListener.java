package com.fenrelio.speedx.dialog;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedx.gamedata.Upgrade;
import com.fenrelio.speedxads.R;

/**
 * Opens an OK/Cancel confirmation for the tapped upgrade; the shop receives the answer.
 */
final class UpgradeClickListener implements AdapterView.OnItemClickListener
{
	private UpgradeDialog shop;
	private Resources resources;
	
	UpgradeClickListener(UpgradeDialog shop, Resources resources)
	{
		this.shop = shop;
		this.resources = resources;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		// The adapter's items must be Upgrade objects, or this cast throws ClassCastException.
		Upgrade upgrade = (Upgrade)parent.getItemAtPosition(position);
		
		// The activity comes from the shop, while all strings come from the resources given at
		// construction.
		GameActivity activity = shop.activity;
		String title = upgrade.getLocalizedName(resources);
		
		// Looks up "<name>_long_desc". A missing string yields id 0, which is only logged before
		// getString uses it.
		int descId = resources.getIdentifier(upgrade.name + "_long_desc", "string", "com.fenrelio.speedxads");
		if (descId == 0)
		{
			System.out.println("LONG DESC ID NOT FOUND: "	+ upgrade.name);
		}
		// The message is the long description string found above; the OK and Cancel labels follow.
		String message = resources.getString(descId);
		
		String positiveText = resources.getString(R.string.ok_text);
		String negativeText = resources.getString(R.string.cancel_text);
		
		// The shop is passed as the dialog's last argument, which is how the answer gets back to
		// it.
		MessageDialog confirmDialog = new MessageDialog(
				activity,
				title, message, positiveText, negativeText,
				shop);
		
		// Stored before the dialog shows, so the shop's click handler can read the chosen upgrade.
		shop.gameData = (Upgrade)parent.getItemAtPosition(position);
		confirmDialog.show();

	}
}
