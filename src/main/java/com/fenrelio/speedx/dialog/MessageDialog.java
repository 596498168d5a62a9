package com.fenrelio.speedx.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedxads.R;

/**
 * Windowed dialog with a title, a message, an optional icon and up to two buttons. The
 * constructors store the texts, and onCreate applies them. A click dismisses the dialog, then
 * reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener, if one was given. The frame's close
 * button is hidden, and the message buttons take its place.
 */
public class MessageDialog extends GameDialog implements View.OnClickListener
{
	private CharSequence titleText;
	private CharSequence messageText;
	private CharSequence negativeText;
	private CharSequence positiveText;
	private Integer iconResId;

	private DialogInterface.OnClickListener clickListener;

	public MessageDialog(
		GameActivity       activity,
		Integer            iconResId,
		CharSequence       title,
		CharSequence       message)
	{
		// With no button texts, onCreate shows only a Close button.
		this(activity, iconResId, title, message, null, null, null);
	}

	public MessageDialog(
		GameActivity       activity,
		CharSequence       title,
		CharSequence       message,
		CharSequence       positiveText)
	{
		// Other constructors funnel into the seven-argument one and pass null for any part they
		// omit.
		this(activity, null, title, message, positiveText, null, null);
	}

	public MessageDialog(
		GameActivity       activity,
		CharSequence       title,
		CharSequence       message,
		CharSequence       positiveText,
		CharSequence       negativeText,
		DialogInterface.OnClickListener onClickListener)
	{
		this(activity, null, title, message, positiveText, negativeText, onClickListener);
	}

	public MessageDialog(
		GameActivity       activity,
		Integer            iconResId,
		CharSequence       title,
		CharSequence       message,
		CharSequence       positiveText,
		CharSequence       negativeText,
		DialogInterface.OnClickListener onClickListener)
	{
		// Passes false, so the dialog is windowed and the message width cap below applies.
		super(activity, false);
		this.iconResId = iconResId;
		this.titleText = title;
		this.messageText = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.clickListener = onClickListener;

	}

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// The width is read once here and fixes the message's maximum width for this creation.
		int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View content = inflater.inflate(R.layout.message, null);

		addContent(content);

		setTitle(titleText);
		// This must happen before onStart reads closeAllowed; it keeps the close button hidden.
		disableClose();
		
		((TextView)findViewById(R.id.messageText)).setText(messageText);

		if (!fullScreen)
		{
			((TextView)findViewById(R.id.messageText)).setMaxWidth((screenWidth * 3) / 4);
		}

		// With a null icon, the icon keeps whatever visibility the layout gives it.
		if (iconResId != null)
		{
			setIconVisible(true);
			setIconResource(iconResId);
		}

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/quer.ttf");
		Button positiveButton = (Button)findViewById(R.id.messagePositive);
		Button negativeButton = (Button)findViewById(R.id.messageNegative);
		positiveButton.setTypeface(typeface);
		negativeButton.setTypeface(typeface);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		// Each button shows only when it has text. With positive text alone, only the positive
		// button shows.
		if (positiveText != null || negativeText != null)
		{
			if (positiveText != null)
			{
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setText(positiveText);
			}
			else
			{
				positiveButton.setVisibility(View.GONE);
			}

			if (negativeText != null)
			{
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setText(negativeText);
			}
			else
			{
				negativeButton.setVisibility(View.GONE);
			}
		}
		else
		{
			// If neither is set, display just a close button.
			positiveButton.setVisibility(View.GONE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(R.string.close);
		}
	}

	@Override
	public void onClick(View view)
	{
		// The dialog is dismissed before the listener runs, so the listener sees it already
		// closed.
		dismiss();

		if (clickListener != null)
		{
			// Any view other than the positive button counts as negative.
			clickListener.onClick(this, view == findViewById(R.id.messagePositive) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		}
	}

	@Override
	protected final View getDefaultFocus()
	{
		// The positive button is preferred, then the negative one. If neither is visible, this
		// returns null.
		Button positive = (Button)findViewById(R.id.messagePositive);
		Button negative = (Button)findViewById(R.id.messageNegative);

		if (positive.getVisibility() == View.VISIBLE)
		{
			return positive;
		}
		else if (negative.getVisibility() == View.VISIBLE)
		{
			return negative;
		}

		return null;
	}
}
