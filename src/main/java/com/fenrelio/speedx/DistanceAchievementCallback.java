/*
 * Reconciles the distance counter with a loaded achievement once the load succeeds. A
 * percentComplete above the local threshold is truncated into gamesPlayed and saved under the
 * distance preference key. Otherwise the local threshold is pushed to the achievement with
 * updateProgression, so the remote value can only move upward.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Achievement.LoadCB;

final class DistanceAchievementCallback extends LoadCB {
    private GameActivity activity;

    private Achievement achievement;

    private float threshold;

    DistanceAchievementCallback(GameActivity gameActivity, Achievement a,
                    float progress) {
        this.activity = gameActivity;
        achievement = a;
        threshold = progress;
    }

    @Override
    public void onSuccess() {
        if (achievement.percentComplete > threshold) {
            // No scaling is applied here, unlike the other callbacks. For example, 42.9 truncates
            // to 42.
            activity.gamesPlayed = (int) (achievement.percentComplete);

            final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
                            activity).edit();
            ed.putInt(activity.getString(R.string.preferenceKeyDistance),
                            activity.gamesPlayed);
            ed.commit();
        } else
            achievement.updateProgression(threshold, null);
    }
}
