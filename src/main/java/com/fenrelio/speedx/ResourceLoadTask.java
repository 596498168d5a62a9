/*
 * Loads the game's sound effects into the shared SoundManager on an AsyncTask background thread,
 * so loading does not hold up the UI thread. It takes no parameters, publishes no progress and
 * returns nothing useful.
 */
package com.fenrelio.speedx;

import android.os.AsyncTask;
import com.fenrelio.util.SoundManager;

final class ResourceLoadTask extends AsyncTask<Object, Void, Object>
{
  private GameActivity activity;
  
  ResourceLoadTask(GameActivity activity) {
	  this.activity = activity;
  }
  
  @Override
  protected final Object doInBackground( Object... params ) {
	  // Each call loads one raw resource with the activity as context, in this fixed order, one
	  // after another.
	  SoundManager.getInstance().loadSound( activity, R.raw.ding );
	  SoundManager.getInstance().loadSound( activity, R.raw.checkpassed );
	  SoundManager.getInstance().loadSound( activity, R.raw.extrachecktaken );
	  SoundManager.getInstance().loadSound( activity, R.raw.extralife );
	  SoundManager.getInstance().loadSound( activity, R.raw.checkhit );
	  SoundManager.getInstance().loadSound( activity, R.raw.timecheckpresent );
	  SoundManager.getInstance().loadSound( activity, R.raw.invlunerable );
	  SoundManager.getInstance().loadSound( activity, R.raw.crash );
	  SoundManager.getInstance().loadSound( activity, R.raw.beep );
	  SoundManager.getInstance().loadSound( activity, R.raw.bip );
    SoundManager.getInstance().loadSound( activity, R.raw.breakglass );
	  SoundManager.getInstance().loadSound( activity, R.raw.shipdown );
	  SoundManager.getInstance().loadSound( activity, R.raw.button );
	  SoundManager.getInstance().loadSound( activity, R.raw.blip );

	  // The result is null; the work lives entirely in SoundManager's loaded sounds.
	  return null;
  }
}
