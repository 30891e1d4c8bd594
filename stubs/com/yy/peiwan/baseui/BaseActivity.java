// Stand-in for the host's base activity (support FragmentActivity): dialogs, loading, empty view, disposables, connectivity.
package com.yy.peiwan.baseui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yy.core.network.IConnectivityCore;
import com.yy.peiwan.baseui.widget.dialog.DialogManager;
import com.yy.peiwan.baseui.widget.toast.CommonToast;
import com.yy.peiwan.util.GlobleActivityManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends FragmentActivity {

    private DialogManager dialogManager;
    private ProgressDialog loadingDialog;
    private TextView emptyView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IConnectivityCore.ConnectivityState connectivityState;
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IConnectivityCore.ConnectivityState last = connectivityState;
            connectivityState = readConnectivityState();
            if (last != connectivityState) {
                onConnectivityChange(last, connectivityState);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityState = readConnectivityState();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobleActivityManager.INSTANCE.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        handler.removeCallbacksAndMessages(null);
        disposables.dispose();
        hideLoading();
        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }
        super.onDestroy();
    }

    // Non-null, as in the SDK the callers were written against (Kotlin callers chain on the result).
    @Override
    @NonNull
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    public Context getContext() {
        return this;
    }

    public DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager(this);
        }
        return dialogManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public boolean isNetworkAvailable() {
        return readConnectivityState() != IConnectivityCore.ConnectivityState.NetworkUnavailable;
    }

    public void showNetworkUnavailableTip() {
        CommonToast.showToast("Network unavailable");
    }

    /** Called on the main thread when the network state changes. */
    public void onConnectivityChange(IConnectivityCore.ConnectivityState lastState,
                                     IConnectivityCore.ConnectivityState currentState) {
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showEmptyView() {
        if (emptyView == null) {
            emptyView = new TextView(this);
            emptyView.setText("No data");
            emptyView.setGravity(Gravity.CENTER);
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showContentView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void showEmpty() {
        showEmptyView();
    }

    public void showContent() {
        showContentView();
    }

    private IConnectivityCore.ConnectivityState readConnectivityState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return IConnectivityCore.ConnectivityState.NetworkUnavailable;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? IConnectivityCore.ConnectivityState.ConnectedViaWifi
                : IConnectivityCore.ConnectivityState.ConnectedViaMobile;
    }
}
