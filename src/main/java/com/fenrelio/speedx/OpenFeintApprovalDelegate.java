/*
 * OpenFeint delegate that replaces the approval prompt by approving straight away.
 */
package com.fenrelio.speedx;

import android.content.Context;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;

final class OpenFeintApprovalDelegate extends OpenFeintDelegate {
    private GameActivity activity;

    OpenFeintApprovalDelegate(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override
    public boolean showCustomApprovalFlow(Context context) {
        System.out.println("OF -- > Custom flow");
        // Returning true tells OpenFeint the custom flow handled approval, so its own prompt is
        // not needed.
        OpenFeint.userApprovedFeint();

        return true;
    }
}
