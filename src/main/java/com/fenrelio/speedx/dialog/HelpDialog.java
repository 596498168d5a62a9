/*
 * Full-screen dialog that adds the help layout and loads the bundled English help page into its
 * WebView, with a dark background.
 */
package com.fenrelio.speedx.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedxads.R;

/**
 * Full-screen dialog showing the bundled help page.
 */
public final class HelpDialog extends GameDialog
{
	public HelpDialog(GameActivity activity)
	{
		super(activity, true);
	}

	@Override
	protected final void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// Any Throwable from building the content is swallowed, so the dialog still opens with at
		// least the base frame.
		try
		{
			LayoutInflater inflater = getLayoutInflater();
			View contentView = inflater.inflate(R.layout.help, null);

			addContent(contentView);

			setTitle(R.string.help);
			setIconVisible(false);

			WebView webView = (WebView)findViewById(R.id.helpText);
			webView.setBackgroundColor(Color.rgb(34, 34, 34));
			webView.setVerticalScrollbarOverlay(true);

			webView.loadUrl("file:///android_asset/help/en.html");
		}
		catch (Throwable t)
		{
		}
	}
}
