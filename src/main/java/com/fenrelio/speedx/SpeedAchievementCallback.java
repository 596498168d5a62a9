/*
 * Reconciles the obstacle counter with a loaded achievement after a successful load. A
 * percentComplete above the local threshold is multiplied by ten, truncated, stored in
 * obstaclesDestroyed and saved under the speed preference key. Otherwise the achievement's
 * progression is raised to the local threshold.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Achievement.LoadCB;

final class SpeedAchievementCallback extends LoadCB {
    private GameActivity activity;

    private Achievement achievement;

    private float threshold;

    SpeedAchievementCallback(GameActivity gameActivity, Achievement a,
                    float progress) {
        this.activity = gameActivity;
        achievement = a;
        threshold = progress;
    }

    @Override
    public void onSuccess() {
        if (achievement.percentComplete > threshold) {
            // Example: percentComplete 12.34 gives (int) 123.4, which is 123.
            activity.obstaclesDestroyed = (int) (10 * achievement.percentComplete);

            final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                            activity).edit();
            ed.putInt(activity.getString(R.string.preferenceKeySpeed),
                            activity.obstaclesDestroyed);
            ed.commit();
        } else
            achievement.updateProgression(threshold, null);
    }
}
