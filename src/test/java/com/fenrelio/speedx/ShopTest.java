/*
 * Drives GameActivity under Robolectric through its upgrade shop and in-app billing. Before each
 * test every upgrade level is set to 0, a MarketBillingHost is bound for the application, and the
 * activity is set up and settled. openShop shows the activity's upgradeDialog, and buy taps a row
 * and confirms in the newest dialog. settle runs the main looper and any BillingService commands
 * the app started. settleUntilShown polls until the shop's coin label catches up with a purchase
 * recorded off the main thread.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingHost;
import com.fenrelio.speedx.dialog.UpgradeDialog;
import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedx.gamedata.Upgrade;
import com.fenrelio.speedx.gamedata.Upgrades;
import com.fenrelio.speedxads.store.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The upgrade shop and in-app billing as the game joins them: the activity opens the shop, which
 * buys upgrades with coins and asks the market's billing service (the stand-in, bound in place of
 * the market's) for credit packs.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	private Application app;
	private SharedPreferences preferences;
	private MarketBillingHost market;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void startTheGameWithTheMarket()
	{
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Upgrade levels are static and so outlive a test; each test starts them at 0.
		for (int i = 0; i < Upgrades.getCount(); i++)
		{
			Upgrades.getUpgrade(i).level = 0;
		}
		market = new MarketBillingHost(app);
		// Bound before the activity is set up, so the billing check the activity makes as it
		// starts already finds it.
		market.bindInPlaceOfMarket();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// Lets startup messages and any billing command started during setup run before a test
		// begins.
		settle();
	}

	@After
	public void quit()
	{
		controller.pause().stop().destroy();
	}

	@Test
	public void shopShowsTheCoinsAndEachUpgradesPrice()
	{
		CreditStore.setCredits(preferences, app, 40);

		UpgradeDialog shop = openShop();

		assertEquals(activity.getString(R.string.shop_coins, 40), text(shop, R.id.shop_coins));
		ListView items = (ListView) shop.findViewById(R.id.shop_items);
		assertEquals(Upgrades.getCount(), items.getAdapter().getCount());
		// The row at position 1, at level 0, must show a price of 10 coins.
		View row = items.getAdapter().getView(1, null, items);
		assertEquals(activity.getString(R.string.upgrade_cost_text, 10), ((TextView) row.findViewById(R.id.gameItemCost)).getText().toString());
	}

	@Test
	public void boughtLevelCostsItsOwnPriceAndIsSaved()
	{
		Upgrade flow = Upgrades.findUpgrade("flow_control");
		flow.level = 1;
		flow.unlockedLevel = 2;
		CreditStore.setCredits(preferences, app, 50);
		UpgradeDialog shop = openShop();

		// Row 0 is flow_control, the upgrade set above. 50 coins less the price of its level 2
		// leave 20, so that level costs 30.
		buy(shop, 0);

		assertEquals(20, CreditStore.getCredits(preferences, app));
		assertEquals(activity.getString(R.string.shop_coins, 20), text(shop, R.id.shop_coins));
		// Clearing the level in memory and loading it back proves the bought level 2 was written
		// to storage, not only set on the object.
		flow.level = 0;
		Upgrades.loadUpgrades(app);
		assertEquals(2, flow.level);
	}

	@Test
	public void refusedPointsSpendKeepsTheCoins()
	{
		// 5 coins for a level of 10: the points service is asked for the other 5 and has none.
		CreditStore.setCredits(preferences, app, 5);
		UpgradeDialog shop = openShop();

		buy(shop, 0);

		assertEquals(5, CreditStore.getCredits(preferences, app));
		assertEquals(0, Upgrades.findUpgrade("flow_control").level);
	}

	@Test
	public void unpaidPackPurchaseAddsNothing()
	{
		assertTrue("billing support is checked at start", activity.billingSupported);
		UpgradeDialog shop = openShop();

		shop.findViewById(R.id.shop_to_market_button).performClick();
		settle();
		ListView packs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.packList);
		// Picks the third pack (position 2); settle sends the request, but the host reports no
		// purchase, so no coins are added and ads and banner stay on.
		packs.performItemClick(null, 2, 2);
		settle();

		assertEquals(0, CreditStore.getCredits(preferences, app));
		assertTrue(activity.adsEnabled());
		assertTrue(CreditStore.isBannerEnabled(preferences, app));
	}

	@Test
	public void reportedPurchaseAddsThePackAndTheLargeOneRemovesAds()
	{
		UpgradeDialog shop = openShop();

		// A refunded order is no purchase: it adds nothing and leaves the ads on.
		market.reportRefund("pack_large");
		market.reportPurchase("pack_medium");
		settleUntilShown(shop, 200);
		assertEquals(200, CreditStore.getCredits(preferences, app));
		assertTrue(activity.adsEnabled());

		// 200 coins plus the large pack make 700, so it adds 500, and only this pack turns off the
		// ads and the banner.
		market.reportPurchase("pack_large");
		settleUntilShown(shop, 700);
		assertEquals(700, CreditStore.getCredits(preferences, app));
		assertFalse(activity.adsEnabled());
		assertFalse(CreditStore.isBannerEnabled(preferences, app));
	}

	private UpgradeDialog openShop()
	{
		activity.showUpgrades();
		settle();
		assertTrue(activity.upgradeDialog.isShowing());
		return activity.upgradeDialog;
	}

	// Taps an upgrade row and confirms with OK.
	private void buy(UpgradeDialog shop, int position)
	{
		((ListView) shop.findViewById(R.id.shop_items)).performItemClick(null, position, position);
		settle();
		// The confirmation is the newest dialog, the one the row tap opened.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.messagePositive).performClick();
		settle();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// The purchase is recorded on a worker thread; the shop shows the new coins once the game hears of it.
	private void settleUntilShown(UpgradeDialog shop, int coins)
	{
		String shown = activity.getString(R.string.shop_coins, coins);
		// Up to 1000 rounds of settle and a 20 ms sleep, about 20 s of real time; if the label
		// never catches up, the assert below shows both texts.
		for (int i = 0; i < 1000 && !shown.equals(text(shop, R.id.shop_coins)); i++)
		{
			settle();
			sleep();
		}
		assertEquals(shown, text(shop, R.id.shop_coins));
	}

	// Runs the main looper and, as Android would, the billing commands the receiver starts.
	private void settle()
	{
		// At most 20 rounds. Each round first idles the main looper, so work posted by the
		// previous command is handled, then takes one started service intent. Intents for other
		// services are taken off the queue and dropped. The loop ends once nothing more was
		// started.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent command = shadowOf(app).getNextStartedService();
			if (command == null)
			{
				return;
			}
			ComponentName component = command.getComponent();
			if (component != null && BillingService.class.getName().equals(component.getClassName()))
			{
				// Robolectric records a started service without running it, so the BillingService
				// is built and given the command here; i + 1 gives each command its own start id.
				Robolectric.buildService(BillingService.class, command).create().startCommand(0, i + 1);
			}
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
