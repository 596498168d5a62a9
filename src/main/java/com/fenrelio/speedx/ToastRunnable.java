/*
 * Shows a custom toast built from the toast layout each time it runs. The constructor without a
 * message shows the shoot_happens text with the bullet icon. The other constructors show only a
 * message, and their once flag limits the toast to a single showing per instance.
 */
package com.fenrelio.speedx;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    private int messageId;
    private boolean showIcon;
    private int iconId;
    private int duration;
    private boolean once;
    private boolean shown;
    private GameActivity activity;
    
    public ToastRunnable(GameActivity activity)
    {
        this.activity = activity;
        this.shown = false;
        this.messageId = R.string.shoot_happens;
        this.iconId = R.drawable.bullet;
        this.showIcon = true;
        this.duration = Toast.LENGTH_SHORT;
        this.once = false;
    }
    
    public ToastRunnable(GameActivity activity, int messageId)
    {
        this(activity, messageId, false);
    }
    
    public ToastRunnable(GameActivity activity, int messageId, boolean once)
    {
        this.activity = activity;
        this.shown = false;
        this.messageId = messageId;
        this.showIcon = false;
        this.duration = Toast.LENGTH_SHORT;
        this.once = once;
    }
    
    public final void run()
    {
        // Without once, every run shows the toast; with once, only the first run does, since shown
        // stays true afterwards.
        if (!once || !shown)
        {
            Toast toast = new Toast(activity);
            View toastView = View.inflate(activity, R.layout.toast, null);
            ((TextView) toastView.findViewById(R.id.toastText)).setText(messageId);
            // In text-only toasts the icon view is set to GONE rather than left empty, so it takes
            // up no space.
            if (showIcon)
            {
                ((ImageView) toastView.findViewById(R.id.toastIcon)).setImageResource(iconId);
                ((ImageView) toastView.findViewById(R.id.toastIcon)).setVisibility(View.VISIBLE);
            }
            else
                ((ImageView) toastView.findViewById(R.id.toastIcon)).setVisibility(View.GONE);
            toast.setDuration(duration);
            toast.setView(toastView);
            toast.show();
            shown = true;
        }
    }
}
