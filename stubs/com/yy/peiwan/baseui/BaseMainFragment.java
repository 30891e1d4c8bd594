// Stand-in for the host's base fragment (support Fragment): context, dialogs, NotificationCenter registration.
package com.yy.peiwan.baseui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yy.common.notification.NotificationCenter;
import com.yy.peiwan.baseui.widget.dialog.DialogManager;

public class BaseMainFragment extends Fragment {

    protected Context mContext;
    private DialogManager dialogManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationCenter.INSTANCE.addObserver(this);
    }

    @Override
    public void onDestroy() {
        NotificationCenter.INSTANCE.removeObserver(this);
        if (dialogManager != null) {
            dialogManager.dismissDialog();
        }
        super.onDestroy();
    }

    public DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager(getActivity());
        }
        return dialogManager;
    }
}
