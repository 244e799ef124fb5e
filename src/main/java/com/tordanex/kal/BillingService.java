/*
 * Keeps a process-wide cache of owned in-app items and product details for one hosting activity,
 * and runs purchase flows through that activity's billing service. init and purchse only post
 * messages to a Handler on the main looper, so getProducts and purchaseItem run one at a time on
 * the main thread, in the order they were posted. getProducts fills mOwnedList and mProductList,
 * which getProductPrice and isPurchased read. puchaseResult handles the activity result of a
 * purchase and posts a forced reload so the new item shows up in mOwnedList. init has to run
 * first, because the billing calls return early while mActivity is unset.
 */
package com.tordanex.kal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Shared by every static method; the activity must expose mService, which is used for all
     * queries and purchases.
     */
    private static AppCompatPreferenceActivity mActivity;
    /**
     * Raw detail strings from the product query, each parsed as a JSON object by getProductPrice;
     * this stays null until a query succeeds.
     */
    private static ArrayList<String> mProductList = null;
    /**
     * Item ids the user owns; this stays null after a failed query, so the next getProducts call
     * without reload tries again.
     */
    private static ArrayList<String> mOwnedList = null;
    public static final String THEME_ID = "kal_theme_id";

    public static final int REQUEST_CODE = 1001;

    public static final int GET_PRODUCTS_LIST = 100;
    public static final int PURCHASE_ITEM = 200;

    /**
     * msg.obj carries a Boolean reload flag for GET_PRODUCTS_LIST and the item id for
     * PURCHASE_ITEM, and the casts below depend on that pairing.
     */
    static Handler mHandler= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case GET_PRODUCTS_LIST:
                    boolean reload = (boolean)msg.obj;
                    getProducts(reload);
                    break;
                case PURCHASE_ITEM:
                    String name = (String)msg.obj;
                    purchaseItem(name);
                    break;
            }
        }
    };

    private BillingService() {}

    public static void init(Activity activity){
        mActivity = (AppCompatPreferenceActivity) activity;
        // Passes reload as false, so lists already filled by an earlier init are kept.
        mHandler.sendMessage(mHandler.obtainMessage(GET_PRODUCTS_LIST,false));
    }

    public static void purchse(String name){
        if (mActivity == null) return;
        mHandler.sendMessage(mHandler.obtainMessage(PURCHASE_ITEM,name));
    }

    private static void getProducts(boolean reload){
        if (mActivity == null) return;
        if (mActivity.mService == null) return;

        try {
            // Each list is refetched when reload is set or it is still null; a response other than
            // OK leaves the old list in place.
            if (reload || mOwnedList == null) {
                Bundle ownedItems = mActivity.mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    mOwnedList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                }
            }

            if (reload || mProductList == null) {
                // Only THEME_ID is queried, so mProductList holds details for that one item at
                // most.
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(THEME_ID);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                Bundle skuDetails = mActivity.mService.getSkuDetails(3,
                     mActivity.getPackageName(),
                        "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    mProductList = skuDetails.getStringArrayList("DETAILS_LIST");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void purchaseItem(String name){
        if (mActivity == null) return;
        if (mActivity.mService == null) return;
        try {
            Bundle buyIntentBundle = mActivity.mService.getBuyIntent(3, mActivity.getPackageName(),
                    name, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RaJ");

            // BUY_INTENT starts the purchase screen; its result returns to the activity tagged
            // with REQUEST_CODE, which puchaseResult checks.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));

        } catch (Exception e	) {
            e.printStackTrace();
        }

    }

    /**
     * Scans every cached detail entry, and when several match, the last match's price is returned.
     * An empty string comes back when the cache is null or nothing matches. A parse error stops
     * the scan but keeps any price found before it.
     */
    public static String getProductPrice(String name){
        String prodPrice = "";
        try {
            if (mProductList != null) {
                for (String product:mProductList){
                    JSONObject object = new JSONObject(product);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    if (sku.equals(name)) prodPrice = price;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prodPrice;
    }

    /**
     * The preference flag is checked first, so an item counts as purchased even before the owned
     * list loads, and any match found in mOwnedList is saved to that flag. Example: with
     * mOwnedList holding kal_theme_id, isPurchased(THEME_ID) stores true under kal_theme_id and
     * returns true.
     */
    public static boolean isPurchased(String name) {
        boolean ret = Pref.isEnabled(name);
        if (ret) return true;

        try {
            for (int i=0; mOwnedList != null && i<mOwnedList.size(); i++){
                String sku = mOwnedList.get(i);
                if (sku.equals(name)) {
                    Pref.putBoolean(name, true);
                    return true;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only results carrying REQUEST_CODE are handled. On RESULT_OK the forced reload is queued
     * before the purchase JSON is parsed, so the owned list refreshes even if parsing fails.
     */
    static void puchaseResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_CODE) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    mHandler.sendMessage(mHandler.obtainMessage(GET_PRODUCTS_LIST,true));
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.v("","You have bought the " + sku + "!");
                } catch (JSONException e) {
                    Log.v("","Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
        return;
    }
}
