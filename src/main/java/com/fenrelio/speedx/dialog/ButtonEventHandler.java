/*
 * Runs game button events on the handler's thread. A message with what 0 is a release and becomes
 * an ACTION_UP of the matching D-pad key sent to the dialog. Any other what is a press and goes to
 * GameDialog.handleButtonEvent.
 */
package com.fenrelio.speedx.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ixrilia.zc.event.ButtonEvent;

final class ButtonEventHandler extends Handler
{
	private GameDialog dialog;
	ButtonEventHandler(GameDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (msg.what == 0)
		{
			// Button released: send the matching key-up event
			ButtonEvent event = (ButtonEvent)msg.obj;
			// Actions 5 and 6 both map to center, and 1 to 4 map to up, down, left and right. Any
			// other action, such as 8, gets no key-up.
			if (5 == event.getButtonGameAction() || 6 == event.getButtonGameAction())
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
			}
			else if (1 == event.getButtonGameAction())
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
			}
			else if (2 == event.getButtonGameAction())
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			}
			else if (3 == event.getButtonGameAction())
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
			}
			else if (4 == event.getButtonGameAction())
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
			}
		}
		else
		{
			dialog.handleButtonEvent((ButtonEvent)msg.obj);
		}
	}
}
