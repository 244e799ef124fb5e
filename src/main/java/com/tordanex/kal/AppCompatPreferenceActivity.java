/*
 * Gives a PreferenceActivity the support library's action bar by routing content views, the title
 * and lifecycle calls through one AppCompatDelegate, and keeps the store's in-app billing service
 * bound while the activity lives. onCreate initialises Pref and PredictionEngine first, then the
 * delegate and the superclass, and then binds the billing service. When the connection arrives it
 * stores the service interface in mService and calls BillingService.init. Every activity result is
 * passed on to BillingService.puchaseResult. mService is null until the connection arrives and
 * again after a disconnect.
 */
package com.tordanex.kal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;

/**
 * A PreferenceActivity with the support library's action bar, bound to the store's in-app billing
 * service.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Package-visible and null until onServiceConnected runs, which happens after bindService
     * returns, not during onCreate.
     */
    IInAppBillingService mService;
    private AppCompatDelegate mDelegate;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Runs after mService is assigned, so the service is already in place when
            // BillingService.init receives this activity.
            BillingService.init(AppCompatPreferenceActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings can open before the keyboard ever ran: its fragments need both.
        Pref.init(getApplicationContext());
        PredictionEngine.init(getApplicationContext());
        // installViewFactory has to run before super.onCreate so the delegate can hook view
        // inflation before any preference layout is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // bindService needs an explicit intent on current Android releases, so the package is set
        // as well as the action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        // The unbind is made only while a service is held; after a disconnect, or if the
        // connection never arrived, mService is null and the unbind is skipped.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes on unchanged, with its request code, whatever activity it came from.
        BillingService.puchaseResult(requestCode, resultCode, data);
    }

    /**
     * Created lazily, with a null callback, so onCreate, setContentView and the other overrides
     * all share one delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
