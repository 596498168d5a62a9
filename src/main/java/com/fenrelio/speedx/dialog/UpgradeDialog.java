/*
 * Shop dialog where the player spends coins to raise the level of gameData. The total shown is
 * baseCoins, set by b(int), plus coins, the local credits kept by CreditStore. onStart reloads the
 * local credits; until ready is set, requestBalance greys out the controls and calls into Tapjoy
 * once. The a and b methods post numbered messages to updateHandler, and showReadyState re-enables
 * the view. A purchase is paid from local credits when they cover getNextCost; otherwise the
 * shortfall is sent to Tapjoy and b(int) completes the upgrade.
 */
package com.fenrelio.speedx.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelio.speedx.GameActivity;
import com.fenrelio.speedx.R;
import com.fenrelio.speedx.codec.HideOnAnimationEnd;
import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedx.gamedata.Upgrade;
import com.fenrelio.speedx.gamedata.Upgrades;

public final class UpgradeDialog extends GameDialog implements DialogInterface.OnClickListener, OnItemClickListener, com.tapjoy.m, com.tapjoy.r {
    static int[] starIds = { R.id.shop_item_0, R.id.shop_item_1, R.id.shop_item_2 };
    private ListView listView;
    
    private Handler updateHandler = new ShopUpdateHandler(this);
    
    /**
     * Local credits read from CreditStore; they are added to baseCoins for the total shown.
     */
    int coins;
    int baseCoins;
    private ScaleAnimation fadeOutAnimation;
    GameItemAdapter adapter;
    final PackItem fullVersionItem = new FullVersionItem(this);
    Typeface font;
    boolean billingAvailable;
    LoadingDialog loadingDialog;
    GameDialog listDialog;
    MessageDialog purchaseDialog;
    Upgrade gameData;
    boolean ready = false;
    /**
     * tapjoyPending lets requestBalance call into Tapjoy only once until balanceRequestDone clears
     * it. ready decides whether onStart shows the balance at once.
     */
    boolean tapjoyPending = false;

    // Tapjoy callback: spending points finished
    @Override
    public final void b(int points) {
        // The local credits were part of the payment, so they are zeroed and saved, and the
        // reported points become the base balance. Example: cost 100 with 30 local coins spends
        // 70; afterwards coins is 0 and the level rises by one.
        baseCoins = points;
        coins = 0;
        CreditStore.setCredits(PreferenceManager.getDefaultSharedPreferences(activity), activity, coins);
        gameData.level += 1;
        if (isShowing()) {
            // Message 1 carries the points in arg1. The view update is left to updateHandler and
            // is skipped while the dialog is hidden.
            updateHandler.sendMessage(updateHandler.obtainMessage(1, points, -1));
        }
        Upgrades.saveUpgrades(activity);
    }

    // Tapjoy callback: spending points failed
    @Override
    public final void b(String message) {
        if (isShowing()) {
            updateHandler.sendMessage(updateHandler.obtainMessage(2, message));
        }
    }

    // Tapjoy callback: points balance received
    @Override
    public final void a(int points) {
        // Balance messages 3 and 4 are posted even while the dialog is hidden, unlike messages 1
        // and 2.
        updateHandler.sendMessage(updateHandler.obtainMessage(3, points, -1));
    }

    // Tapjoy callback: points request failed
    @Override
    public final void a(String errorMessage) {
        updateHandler.sendMessage(updateHandler.obtainMessage(4, errorMessage));
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        addContent(getLayoutInflater().inflate(R.layout.upgrade_layout, null));
        setTitle(R.string.upgrade_title);
        setIconVisible(false);
        ((TextView)findViewById(R.id.shop_root)).setText(Html.fromHtml(resources.getString(R.string.shop_text)));
        this.listView = ((ListView)findViewById(R.id.shop_items));
        this.listView.setAdapter(adapter = new GameItemAdapter(this));
        this.listView.setOnItemClickListener(new UpgradeClickListener(this, resources));
        findViewById(R.id.shop_cancel_button).setOnClickListener(new CancelClickListener(this));
        findViewById(R.id.shop_to_market_button).setOnClickListener(new ShopButtonListener(this));
        // fadeOutAnimation is built in the constructor, which runs before onCreate; when it ends,
        // shop_root becomes GONE.
        this.fadeOutAnimation.setAnimationListener(new HideOnAnimationEnd(findViewById(R.id.shop_root)));
        // The button label follows billingAvailable, which the constructor sets from the billing
        // permission check.
        if (billingAvailable) 
            ((Button)findViewById(R.id.shop_to_market_button)).setText(R.string.market_button_buyfull);
        else ((Button)findViewById(R.id.shop_to_market_button)).setText(R.string.market_button);
        
        ((TextView)findViewById(R.id.shop_coins)).setTypeface(font);
        ((Button)findViewById(R.id.shop_cancel_button)).setTypeface(font);
        ((Button)findViewById(R.id.shop_to_market_button)).setTypeface(font);
        
    }
    
    public UpgradeDialog(GameActivity activity) {
        super(activity, true);
        // Loaded from the app's assets and applied in onCreate to the coin counter and both
        // buttons.
        this.font = Typeface.createFromAsset(activity.getAssets(), "fonts/quer.ttf");
        // true when the billing permission is not granted
        this.billingAvailable = PackageManager.PERMISSION_DENIED == 
                activity.getPackageManager().checkPermission("com.android.vending.BILLING", activity.getPackageName());
        final Resources resources = activity.getResources();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.loadingDialog = new ScaledTitleDialog(this, activity, resources.getString(R.string.loading_title), displaymetrics);
        this.listDialog = new PackListDialog(this, activity, displaymetrics);
        // The user cannot cancel the loading dialog shown during a Tapjoy spend; it stays until
        // code dismisses it.
        this.loadingDialog.setCancelable(false);
        this.purchaseDialog = new AlertConfirmDialog(
                this, activity, 
                resources.getString(R.string.market_purchase_title), 
                resources.getString(R.string.market_purchase_message), 
                resources.getString(R.string.market_purchase_done_text));
        
        // Scales the height from full to zero over 500 ms with the width unchanged, pivoting at
        // the top-left corner by default.
        this.fadeOutAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        this.fadeOutAnimation.setDuration(500L);
    }
    
    public final void refreshLayout() {
        requestBalance(false);
    }


    final int getTotalCoins() {
        // Example: baseCoins 50 and coins 20 give 70.
        return this.baseCoins + this.coins;
    }

    public final void refreshCoins() {
        SharedPreferences sharedpreferences = 
                PreferenceManager.getDefaultSharedPreferences(activity);
        // Re-reads the local credits; views are touched only while the dialog is showing.
        this.coins = CreditStore.getCredits(sharedpreferences, activity);
        if (isShowing()) {
            ((TextView)findViewById(R.id.shop_coins)).setText(getContext().getResources().getString(R.string.shop_coins, getTotalCoins()));
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            
            // pay with local credits when they suffice, otherwise spend the rest through Tapjoy
            if (this.coins >= this.gameData.getNextCost()) {
                // Example: cost 100 with 120 local coins leaves 20, and the new level is saved and
                // shown at once.
                this.coins = this.coins - this.gameData.getNextCost();
                this.gameData.level += 1;
                Upgrades.saveUpgrades(this.activity);
                ((TextView)findViewById(R.id.shop_coins)).setText(getContext().getResources().getString(R.string.shop_coins, getTotalCoins()));
                this.adapter.notifyDataSetChanged();
                playFadeOut();
            }
            else {
                // Example: cost 100 with 30 local coins sends 70, with this dialog as listener;
                // the level changes only in b(int).
                int num = this.gameData.getNextCost() - this.coins;
                this.loadingDialog.show();
                com.tapjoy.l.a(getContext().getApplicationContext()).a(num, this);
            }
            
            // Runs on both branches. On the Tapjoy branch it stores the unchanged local credits
            // until b(int) sets them to zero.
            CreditStore.setCredits(PreferenceManager.getDefaultSharedPreferences(this.activity), activity, this.coins);
        }
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        PackItem packItem = (PackItem)parent.getItemAtPosition(position);
        // The pack list is dismissed before the market or purchase flow starts.
        this.listDialog.dismiss();
        // fullVersionItem is compared by identity, so only that instance opens the market; any
        // other item is bought by its packId.
        if (fullVersionItem == packItem) {
            this.activity.openSpeedxMarket();
        }
        else this.activity.purchase(packItem.packId);
    }

    private void requestBalance(boolean starting) {
        // Once ready is true this does nothing.
        if (!this.ready) {
            // onStart passes true, so the loading layout is applied whatever isShowing reports.
            if (isShowing() || starting) {
                findViewById(R.id.shop_coins).setVisibility(View.INVISIBLE);
                findViewById(R.id.shop_inline_progress).setVisibility(View.VISIBLE);
                findViewById(R.id.shop_inline_progress_text).setVisibility(View.VISIBLE);
                findViewById(R.id.shop_items_progress).setVisibility(View.INVISIBLE);
                findViewById(R.id.shop_cancel_button).setEnabled(false);
                findViewById(R.id.shop_to_market_button).setEnabled(false);
                findViewById(R.id.shop_items).setEnabled(false);
            }
            if (!tapjoyPending) {
                tapjoyPending = true;
                com.tapjoy.l.a(getContext().getApplicationContext());
                com.tapjoy.l.a(this);
            }
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // After a purchase, the HTML shop text in shop_root stays hidden.
        if (Upgrades.hasPurchased()) findViewById(R.id.shop_root).setVisibility(View.GONE);
        findViewById(R.id.shop_to_market_button).setVisibility(View.VISIBLE);
        // Local credits are reloaded on every start, so credits saved elsewhere show up.
        this.coins = CreditStore.getCredits(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        if (this.ready) showReadyState();
        else requestBalance(true);
    }


    // The balance request has been answered; the next refresh may ask again.
    final void balanceRequestDone() {
        this.tapjoyPending = false;
    }

    final void showReadyState() {
        // Re-enables the controls that requestBalance disabled and shows the current total.
        findViewById(R.id.shop_cancel_button).setEnabled(true);
        findViewById(R.id.shop_to_market_button).setEnabled(true);
        findViewById(R.id.shop_items).setEnabled(true);
        findViewById(R.id.shop_inline_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.shop_coins).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.shop_coins)).setText(getContext().getResources()
                .getString(R.string.shop_coins, getTotalCoins()));
    }

    final void playFadeOut() {
        View view = findViewById(R.id.shop_root);
        // Animating only a visible view avoids replaying the collapse on a view that
        // HideOnAnimationEnd has already set to GONE.
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(this.fadeOutAnimation);
        }
    }
    
}
