/*
 * Reconciles the speed counter with a loaded achievement once the load succeeds. If the
 * achievement's percentComplete is above the local threshold, the stored counter becomes twice
 * that value, truncated, and is saved under the best-time preference key. Otherwise the local
 * threshold is sent back as the achievement's progression.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Achievement.LoadCB;

final class BestTimeAchievementCallback extends LoadCB {
    private GameActivity activity;

    private Achievement achievement;

    private float threshold;

    BestTimeAchievementCallback(GameActivity gameActivity, Achievement a,
                    float progress) {
        activity = gameActivity;
        achievement = a;
        threshold = progress;
    }

    @Override
    public void onSuccess() {
        if (achievement.percentComplete > threshold) {
            // Example: percentComplete 37.6 gives (int) 75.2, so powerupsUsed becomes 75.
            activity.powerupsUsed = (int) (2 * achievement.percentComplete);
            final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                            activity).edit();
            ed.putInt(activity.getString(R.string.preferenceKeyBestTime),
                            activity.powerupsUsed);
            // commit() writes synchronously, so the saved value is in place before onSuccess
            // returns.
            ed.commit();
        } else
            achievement.updateProgression(threshold, null);
    }
}
