/*
 * Full-screen plain Dialog that shows a text message. The view is inflated in the constructor, so
 * setMessage works both before and after the dialog is shown, and onCreate only attaches that
 * view.
 */
package com.fenrelio.speedx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrelio.speedxads.R;

public class LoadingDialog extends Dialog
{
	private View contentView;

	public LoadingDialog(Context context, String message)
	{
		super(context, R.style.FullscreenDialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent; setContentView in onCreate gives it its place in the window.
		contentView = inflater.inflate(R.layout.loading_dialog, null);
		setMessage(message);
	}

	public final void setMessage(String message)
	{
		TextView textView = (TextView) contentView.findViewById(R.id.loadingText);

		textView.setText(message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(contentView);
	}
}
