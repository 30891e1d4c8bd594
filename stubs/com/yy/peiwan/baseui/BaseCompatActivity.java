// Stand-in for the host's AppCompat base activity (needs an AppCompat theme): dialogs and disposables.
package com.yy.peiwan.baseui;

import android.support.v7.app.AppCompatActivity;

import com.yy.peiwan.baseui.widget.dialog.DialogManager;
import com.yy.peiwan.util.GlobleActivityManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseCompatActivity extends AppCompatActivity {

    private DialogManager dialogManager;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onResume() {
        super.onResume();
        GlobleActivityManager.INSTANCE.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }
        super.onDestroy();
    }

    public DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager(this);
        }
        return dialogManager;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}
