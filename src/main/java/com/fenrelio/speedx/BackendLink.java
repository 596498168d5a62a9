/*
 * Game backend client: each public method builds a JSON request from its arguments and often from
 * local progress, then hands it to send with an Action tag and an optional callback. send wraps
 * these in RequestTask objects on one single-thread executor, so requests run one at a time in the
 * order they were queued. Results reach the UI through dispatchToUi and dispatchResultToUi, which
 * post to the activity's UI thread. applySyncResponse merges a server player record into the local
 * pouch, upgrades, ad-free state and stages. A JSONException while building a request is rethrown
 * as a RuntimeException.
 */
package com.fenrelio.speedx;

import android.content.Context;

import com.fenrelio.speedx.gamedata.Pouch;
import com.fenrelio.speedx.gamedata.PouchManager;
import com.fenrelio.speedx.gamedata.StageProgress;
import com.fenrelio.speedx.gamedata.UpgradeProgress;
import com.fenrelio.speedxads.store.AdFreeStore;
import com.openfeint.api.resource.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendLink
{
	/**
	 * Tags passed with every request to RequestTask; isInteractive sorts them into interactive and
	 * background actions.
	 */
	public enum Action
	{
		profile_login,
		profile_get,
		profile_update,
		profile_update_pouch,
		profile_clear_adfree,
		profile_update_adfree,
		profile_synchronize,
		profile_check_challenges_status,
		
		profile_activate_appleads,
		
		challenge_create,
		challenge_open,
		challenge_info,
		challenge_accept,
		challenge_finish,
		challenges_list,		
		challenges_history,
		contest_score
	}
	
	
	private static BackendLink instance;
	
	/**
	 * Created lazily under the class lock, so there is one instance and therefore one executor and
	 * one HTTP client for the process.
	 */
	public static synchronized BackendLink getInstance()
	{
		if (instance == null)
		{
			instance = new BackendLink();
		}
		return instance;
	}

	/**
	 * Single worker thread: a slow request delays every request queued after it.
	 */
	private ExecutorService executor;
	/**
	 * Package-private and shared by all requests; its timeouts are fixed in the constructor.
	 */
	HttpClient httpClient;

	/**
	 * Sends a full snapshot of the player's pouch and unlocks with no callback, so the caller gets
	 * no completion notice from this method.
	 */
	public final void login(Context context, String playerId, String displayName) 
	{
		try
		{
			JSONObject request = buildPlayerJson(context, playerId, displayName); 
			send(context, Action.profile_login, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void update(Context context, String playerId, String displayName)
	{
		try
		{
			JSONObject request = buildPlayerJson(context, playerId, displayName); 
			send(context, Action.profile_update, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * The context must be a GameActivity or the cast throws ClassCastException. The ticket is
	 * applied before the request is queued, so local state already reflects it. If PouchManager is
	 * not initialized, the ticket is ignored but the request is still sent.
	 */
	public final void synchronize(Context context, String playerId, JSONObject ticket)
	{
		try
		{
			// First, apply whatever is in ticket 
			applySyncResponse((GameActivity) context, ticket);
			
			// Then, send a synchronize request
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("uuid", com.tapjoy.j.a(context));
			send(context, Action.profile_synchronize, request, null);
		
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Sends both the previous and the new pouch snapshots; both pouches must be non-null.
	 */
	public final void updatePouch(Context context, String playerId, Pouch oldPouch, Pouch newPouch)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("old", oldPouch.toJSON());
			request.put("pouch", newPouch.toJSON());
			send(context, Action.profile_update_pouch, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * When opponent is null the contestant fields are left out and only player, difficulty and
	 * stake are sent.
	 */
	public final void createChallenge(Context context, String playerId, User opponent, int difficulty, int stake) 
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			if (opponent  != null)
			{
				request.put("contestant", opponent.resourceID());
				request.put("contestantAlias", opponent.name);
			}
			request.put("difficulty",  difficulty);
			request.put("stake", stake);
			send(context, Action.challenge_create, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Uses the same action as createChallenge with an extra rematch id; unlike createChallenge,
	 * opponent must not be null here.
	 */
	public final void createRematch(Context context, String playerId, User opponent, long oldChallengeId, int difficulty, int stake)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("contestant", opponent.resourceID());
			request.put("contestantAlias", opponent.name);
			request.put("difficulty",  difficulty);
			request.put("stake", stake);
			request.put("rematch", oldChallengeId);
			send(context, Action.challenge_create, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void acceptChallenge(Context context, String playerId, long challengeId)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("challengeId", challengeId);
			send(context, Action.challenge_accept, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Sends the same body as finishChallenge; only finishChallenge takes a callback.
	 */
	public final void openChallenge(Context context, long challengeId, int score)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("id", challengeId);
			request.put("result", score);
			send(context, Action.challenge_open, request, null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void finishChallenge(Context context, long challengeId, int score, ChallengeFinishCallback callback)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("id", challengeId);
			request.put("result", score);
			send(context, Action.challenge_finish, request, callback);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * The cursor is included only when non-null, so passing null asks for a list without a cursor.
	 */
	public final void listChallenges(Context context, String playerID, String cursor, ChallengesListCallback callback)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerID);
			if (cursor != null)
			{
				request.put("cursor", cursor);
			}
			send(context, Action.challenges_list, request, callback);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void listChallengesHistory(Context context, String playerID, ChallengesHistoryCallback callback)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerID);
			send(context, Action.challenges_history, request, callback);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Sends only the flag; applySyncResponse is where an ad-free state from the server takes
	 * effect locally.
	 */
	public final void updateAdFree(Context context, String playerId, boolean adFree)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("adFree", adFree);
			send(context, Action.profile_update_adfree, request, null);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void checkChallengesStatus(Context context, String playerId) 
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			send(context, Action.profile_check_challenges_status, request, null);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	public final void submitContestScore(Context context, String playerId, int score) 
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			request.put("score", score);
			send(context, Action.contest_score, request, null);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
}
	public final void activateAppleads(Context context, String playerId)
	{
		try
		{
			JSONObject request = new JSONObject();
			request.put("playerId", playerId);
			send(context, Action.profile_activate_appleads, request, null);	
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns at once; the request runs later on the executor thread, so any result arrives only
	 * through the callback.
	 */
	private void send(Context context, Action action, JSONObject request, RequestCallback callback)
	{
		executor.execute(new RequestTask(this, action, request, callback, context));
	}

	
	/**
	 * Must be given a live activity, because the task is posted with runOnUiThread.
	 */
	static void dispatchToUi(GameActivity context, JSONObject response)
	{
		context.runOnUiThread(new UiResultTask(response, context));
	}

	/**
	 * The interactive flag is passed on to UiCallbackTask unchanged.
	 */
	static void dispatchResultToUi(GameActivity context, JSONObject response, boolean interactive)
	{
		context.runOnUiThread(new UiCallbackTask(response, context, interactive));
	}

	// True for every action except clearing ad-free, pouch updates and challenge status checks
	static boolean isInteractive(Action action)
	{
		return Action.profile_clear_adfree != action && Action.profile_update_pouch != action
				&& Action.profile_check_challenges_status != action;
	}

	private static JSONArray toJsonArray(int[] list)
	{
		JSONArray json = new JSONArray();
		for (int i : list) {
			json.put(i);
		}
		return json;
	}
	/**
	 * An empty array gives an empty int array. getInt throws JSONException for an element it
	 * cannot read as an int, and that aborts the whole conversion.
	 */
	private static int[] toIntArray(JSONArray json) throws JSONException
	{
		int[] list = new int[json.length()];
		int length = list.length;
		for (int i = 0; i < length; i++) {
			list[i] = json.getInt(i);
		}
		return list;
	}

	/**
	 * Example: with displayName null the object holds id, uuid, pouch and unlockables but no
	 * alias. unlockables.adFree is the inverse of AdFreeStore.adsEnabled(), so it is true once ads
	 * are off.
	 */
	private static JSONObject buildPlayerJson(Context context, String playerId, String displayName) throws JSONException 
	{
		JSONObject request = new JSONObject();
		request.put("id", playerId);
		if (displayName != null)
		{
			request.put("alias", displayName);
		}
		request.put("uuid", com.tapjoy.j.a(context));
		request.put("pouch", PouchManager.getPouch().toJSON());
		JSONObject unlockables = new JSONObject();
		unlockables.put("stages", toJsonArray(StageProgress.getUnlocked()));
		unlockables.put("upgrades", toJsonArray(UpgradeProgress.getUnlocked()));
		unlockables.put("adFree", !AdFreeStore.adsEnabled());
		request.put("unlockables", unlockables);
		return request;
	}

	/**
	 * Runs on the caller's thread and does nothing at all unless PouchManager is initialized.
	 * response.player, player.pouch, player.unlockables and unlockables.stages are required, and
	 * getJSONObject or getJSONArray throw if any is missing. Upgrades are optional.
	 */
	static void applySyncResponse(GameActivity context, JSONObject response) throws JSONException
	{
		if (PouchManager.isInitialized()) 
		{
			JSONObject player = response.getJSONObject("player");												
			Pouch pouch = new Pouch(player.getJSONObject("pouch"));
			PouchManager.getPouch().sync(pouch);
			
			JSONObject unlockables = player.getJSONObject("unlockables");
			if (unlockables.has("upgrades")) 
			{
				UpgradeProgress.setUnlocked(toIntArray(unlockables.getJSONArray("upgrades")));
			}
			// Ad-free state only moves one way. Example: adFree true while ads are enabled calls
			// removeAds. adFree false, or a missing key, leaves the current ad state unchanged and
			// never turns ads back on.
			if (unlockables.optBoolean("adFree", false) && AdFreeStore.adsEnabled()) 
			{
				AdFreeStore.removeAds();
			}
			
			// Stages are set after the pouch and upgrades, so an exception here leaves the earlier
			// updates in place and skips the notifications below.
			StageProgress.setUnlocked(toIntArray(unlockables.getJSONArray("stages")));
			context.onProfileSynchronized();
			
			// The activity is notified directly first, then the raw response is also posted to the
			// UI thread.
			BackendLink.dispatchToUi(context, response);
		}		
	}
	
	
	/**
	 * Connect timeout 10 × 1000 = 10000 ms, socket read timeout 15 × 1000 = 15000 ms, socket
	 * buffer 64 × 1024 = 65536 bytes.
	 */
	private BackendLink()
	{
		executor = Executors.newSingleThreadExecutor();
		final BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 15 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 64 * 1024);
		httpClient = new DefaultHttpClient(params);
		
	}
}
