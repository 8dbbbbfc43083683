package com.melviren.livewallpaper.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.util.AnalysisUtils;

/**
 * The coin store: shows the PP coin balance and the catalogue. An item with a PP coin price is
 * bought with coins; one without is sold through the app store, for which there is no client.
 */
public class PurchaseActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "PurchaseActivity";

    private SharedPreferences mCoinPref;
    private AnalysisUtils mAnalysisUtils;
    private StoreItem[] mItems;
    private ListView mListView;
    private TextView mBalanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.purchase_title);
        mCoinPref = Constants.getSharedPreferences(this, Constants.NUMBER_PP_COIN);
        mAnalysisUtils = new AnalysisUtils(this, Constants.NUMBER_PP_COIN);
        mItems = StoreItem.getAllAvailableItems();

        mListView = new ListView(this);
        mBalanceView = new TextView(this);
        mListView.addHeaderView(mBalanceView, null, false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (StoreItem item : mItems) {
            adapter.add(item.getName(this) + "\n" + item.getContent(this) + "\n" + item.getPriceString(this));
        }
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        setContentView(mListView);
        updateBalance();
    }

    private void updateBalance() {
        mBalanceView.setText(getString(R.string.purchase_balance, Constants.getCurrentPPCoins(null, mCoinPref)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoreItem item = mItems[position - mListView.getHeaderViewsCount()];
        // Without a PP coin price the item is sold through the app store only.
        if (item.mPrice <= 0) {
            return;
        }
        if (mCoinPref.getInt(item.mItemID, 0) != 0) {
            Toast.makeText(this, R.string.purchase_already_bought, Toast.LENGTH_SHORT).show();
            return;
        }
        int coins = Constants.getCurrentPPCoins(null, mCoinPref);
        if (coins < item.mPrice) {
            Toast.makeText(this, R.string.purchase_not_enough_coins, Toast.LENGTH_SHORT).show();
            return;
        }
        mCoinPref.edit().putInt(Constants.PREF_KEY_PP_COIN, coins - item.mPrice).putInt(item.mItemID, 1).apply();
        mAnalysisUtils.logPurchaseEvent(TAG, Constants.NUMBER_PP_COIN, item.mItemID);
        notifyDrawCores(this);
        updateBalance();
    }

    /**
     * Running draw cores reload their purchases on this broadcast.
     */
    private static void notifyDrawCores(Context context) {
        Intent intent = new Intent(Constants.BROADCAST_ACTION_PURCHASE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Gathers the characters typed on a screen; once they end with the secret pass, the developer
     * switch is stored and the draw cores are told.
     */
    public static class PasswordUtil {
        private final Activity mActivity;
        private final StringBuilder mTyped = new StringBuilder();

        public PasswordUtil(Activity activity) {
            mActivity = activity;
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar == 0) {
                return false;
            }
            mTyped.append((char) unicodeChar);
            int extra = mTyped.length() - Constants.SECRET_PASS.length();
            if (extra > 0) {
                mTyped.delete(0, extra);
            }
            if (!Constants.SECRET_PASS.contentEquals(mTyped)) {
                return false;
            }
            mTyped.setLength(0);
            Constants.setSecretPass(mActivity, "SampleDev");
            notifyDrawCores(mActivity);
            return true;
        }
    }
}
