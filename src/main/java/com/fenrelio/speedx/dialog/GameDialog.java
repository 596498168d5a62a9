/*
 * Base class for the game's dialogs. It picks a full-screen or windowed style, inflates a shared
 * frame with a title, an icon, a close button and a content area, and turns game button events
 * into key events and focus moves. The constructor sorts the device into low or normal resolution.
 * onCreate builds the views and the handler. onStart registers the dialog as the activity's button
 * listener and pauses game drawing for full-screen dialogs. onStop undoes both. Subclasses must
 * call super.onCreate before addContent, setTitle or the icon setters, since those look up views
 * in the inflated frame.
 */
package com.fenrelio.speedx.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedxads.R;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;

public abstract class GameDialog extends Dialog implements IButtonListener
{
	/**
	 * Chooses the dialog style, the layout size and whether drawing is paused while the dialog
	 * shows.
	 */
	protected boolean fullScreen;
	/**
	 * Package-private so that PendingCloseTask and subclasses can reach the activity.
	 */
	GameActivity activity;

	private ViewGroup contentView;

	/**
	 * Copy of the last setCancelable value. onStart reads it to decide whether the close button
	 * shows.
	 */
	private boolean cancelable = true;
	/**
	 * Cleared by disableClose. The close button shows only while both this and cancelable are
	 * true.
	 */
	private boolean closeAllowed = true;

	/**
	 * When true, a full-screen dialog pauses drawing at once instead of 300 ms later.
	 */
	private boolean lowResolution = false;

	/**
	 * Null until onCreate, so buttonPressed, buttonReleased and onStart depend on onCreate having
	 * run.
	 */
	private Handler handler;

	/**
	 * One shared instance, so that removeCallbacks in onStop cancels exactly the runnable that
	 * onStart posted.
	 */
	private Runnable deferredClose = new PendingCloseTask(this);

	public GameDialog(GameActivity activity, boolean fullScreen)
	{
		super(activity, fullScreen ? R.style.FullscreenDialog : R.style.Dialog);
		this.fullScreen = fullScreen;
		this.activity = activity;

		/* Classify the device as low end by CPU architecture,
		 * falling back to the display size. */
		Display display = activity.getWindowManager().getDefaultDisplay();
		// For example, "armv6l" counts as low resolution, "armv7l" as normal, and "aarch64" falls
		// through to the display-size test.
		String arch = System.getProperty("os.arch");
		if (null != arch)
		{
			arch = arch.toLowerCase();
			if (arch.contains("armv6") || arch.contains("armv5"))
			{
				// Low end
				lowResolution = true;
			}
			else if (arch.contains("armv7") || arch.contains("x86"))
			{
				// Default
				lowResolution = false;
			}
			else
			{
				// Unknown architecture - use display size
				int displayPixels = display.getWidth() * display.getHeight();
				// The threshold is 153,600 pixels, so 480x320 counts as low and 800x480 (384,000)
				// as normal.
				if (displayPixels <= 640 * 240)
				{
					lowResolution = true;
				}
				else
				{
					// Default
					lowResolution = false;
				}
			}
		}
		else
		{
			// When os.arch is absent, the same display-size test decides.
			int displayPixels = display.getWidth() * display.getHeight();
			if (displayPixels <= 640 * 240)
			{
				lowResolution = true;
			}
			else
			{
				// Default
				lowResolution = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		// On low-resolution devices a full-screen dialog calls pauseDrawing before super.onCreate,
		// and again in onStart.
		if (fullScreen && lowResolution)
		{
			activity.pauseDrawing();
		}

		super.onCreate(savedInstance);

		ViewGroup.LayoutParams layoutParams;

		if (fullScreen)
		{
			// A full-screen dialog fills the window, and a windowed one wraps its content.
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		else
		{
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Inflated with no parent; the layout params passed to setContentView size the root.
		contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog, null);
		setContentView(contentView, layoutParams);

		TextView textView = (TextView) findViewById(R.id.dialogTitle);
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/quer.ttf");
		textView.setTypeface(typeface);

		// buttonPressed and buttonReleased post through this handler, so their work runs on the
		// thread that ran onCreate.
		handler = new ButtonEventHandler(this);

		findViewById(R.id.dialogCloseButton).setOnClickListener(new DialogCancelListener(this));
	}

	@Override
	public void setCancelable(boolean cancelable)
	{
		super.setCancelable(cancelable);
		this.cancelable = cancelable;
	}

	@Override
	protected void onStart()
	{
		if (fullScreen)
		{
			if (lowResolution)
			{
				activity.pauseDrawing();
			}
			else
			{
				// On normal devices, PendingCloseTask pauses drawing 300 ms later, and only if the
				// dialog is still showing. onStop removes the task if the dialog closes sooner.
				handler.postDelayed(deferredClose, 300L);
			}
		}

		super.onStart();
		activity.addButtonListener(this);

		if (cancelable && closeAllowed)
		{
			findViewById(R.id.dialogCloseButton).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.dialogCloseButton).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Passing null clears the activity's button listener, so events stop reaching the closed
		// dialog.
		activity.addButtonListener(null);

		handler.removeCallbacks(deferredClose);

		if (fullScreen)
		{
			// Full-screen dialogs resume the drawing they paused, and windowed ones hand focus
			// back to the game view.
			activity.resumeDrawing();
		}
		else
		{
			activity.focusGameView();
		}
	}

	@Override
	public void buttonPressed(ButtonEvent event)
	{
		// what 1 marks a press and 0 a release, which is how ButtonEventHandler tells them apart.
		handler.sendMessage(handler.obtainMessage(1, event));
	}

	@Override
	public void buttonReleased(ButtonEvent event)
	{
		handler.sendMessage(handler.obtainMessage(0, event));
	}

	public final void handleButtonEvent(ButtonEvent event)
	{
		// Actions 5 and 6 press center on the dialog and 8 cancels it. For 1 to 4 the activity
		// gets the D-pad key first, and focus moves inside the dialog only when the activity does
		// not consume the key.
		if (5 == event.getButtonGameAction() || 6 == event.getButtonGameAction())
		{
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		}
		else if (8 == event.getButtonGameAction())
		{
			cancel();
		}
		else if (1 == event.getButtonGameAction())
		{
			if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
			{
				// If the search finds no view, focus stays where it is. If the view it finds
				// refuses focus, getDefaultFocus takes it.
				View newFocus = contentView.focusSearch(contentView.findFocus(), View.FOCUS_UP);
				if (null != newFocus && !newFocus.requestFocus())
				{
					getDefaultFocus().requestFocus();
				}
			}
		}
		else if (2 == event.getButtonGameAction())
		{
			if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
			{
				View newFocus = contentView.focusSearch(contentView.findFocus(), View.FOCUS_DOWN);
				if (null != newFocus && !newFocus.requestFocus())
				{
					getDefaultFocus().requestFocus();
				}
			}
		}
		else if (3 == event.getButtonGameAction())
		{
			if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
			{
				View newFocus = contentView.focusSearch(contentView.findFocus(), View.FOCUS_LEFT);
				if (null != newFocus && !newFocus.requestFocus())
				{
					getDefaultFocus().requestFocus();
				}
			}
		}
		else if (4 == event.getButtonGameAction())
		{
			if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
			{
				View newFocus = contentView.focusSearch(contentView.findFocus(), View.FOCUS_RIGHT);
				if (null != newFocus && !newFocus.requestFocus())
				{
					getDefaultFocus().requestFocus();
				}
			}
		}
	}

	protected View getDefaultFocus()
	{
		// Subclasses override this to choose the view that receives focus when a directional
		// search fails.
		return contentView;
	}

	/**
	 * Fills the frame's content area with the given view. It needs onCreate to have run.
	 */
	protected final void addContent(View view)
	{
		((LinearLayout)findViewById(R.id.dialogContent)).addView(
			view,
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Writes to the frame's own title view rather than the window title, so it has no effect
		// on the shown title until onCreate has run.
		TextView textView = (TextView) findViewById(R.id.dialogTitle);
		textView.setText(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		setTitle(getContext().getString(titleId));
	}

	public final void setIconVisible(boolean enabled)
	{
		findViewById(R.id.dialogIcon).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public final void setIconResource(int iconId)
	{
		((ImageView)findViewById(R.id.dialogIcon)).setImageResource(iconId);
	}
	
	/**
	 * Takes effect only if called before onStart, because onStart is the only place closeAllowed
	 * is read.
	 */
	public final void disableClose()
	{
		closeAllowed = false;
	}
}
