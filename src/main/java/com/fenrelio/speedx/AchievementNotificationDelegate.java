/*
 * Decides whether the notification library may show a notification, holding back achievement notes
 * until their achievement is unlocked.
 */
package com.fenrelio.speedx;

import com.openfeint.api.Notification;
import com.openfeint.api.resource.Achievement;

final class AchievementNotificationDelegate extends Notification.Delegate
{
  private GameActivity activity;
  
  AchievementNotificationDelegate( GameActivity activity ) {
	  this.activity = activity;
  }
  
  @Override
  public final boolean canShowNotification( Notification note ) {
	  // Other categories always pass; achievement notes read the Achievement stored under the
	  // "achievement" user-data key.
	  return Notification.Category.Achievement == note.getCategory() ? ((Achievement)note.getUserData().get("achievement")).isUnlocked : true;
  }
}
