// Stand-in for the host's dialog manager: shows one AlertDialog at a time and calls the listeners on click.
package com.yy.peiwan.baseui.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.List;

public class DialogManager {

    public interface OkCancelDialogListener {
        void onOk();

        void onCancel();
    }

    public interface OkDialogListener {
        void onOkClick();
    }

    private final Context context;
    private Dialog dialog;

    public DialogManager(Context context) {
        this.context = context;
    }

    public void showOkCancelDialog(String message, boolean cancelable, OkCancelDialogListener listener) {
        showOkCancel(message, context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                cancelable, listener);
    }

    public void showOkCancelDialog(String message, String okLabel, String cancelLabel, OkCancelDialogListener listener) {
        showOkCancel(message, okLabel, cancelLabel, true, listener);
    }

    public void showConfirmDialog(String message, boolean cancelable, OkCancelDialogListener listener) {
        showOkCancelDialog(message, cancelable, listener);
    }

    public void showOkDialog(OkDialogListener listener) {
        showOkDialog(null, listener);
    }

    public void showOkDialog(String message, final OkDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onOkClick();
                    }
                });
        show(builder);
    }

    public void showButtonListDialog(List<ButtonItem> buttons, String cancelLabel) {
        showButtonListDialog(null, buttons, cancelLabel);
    }

    public void showButtonsDialog(List<ButtonItem> buttons, String cancelLabel) {
        showButtonListDialog(null, buttons, cancelLabel);
    }

    public void showButtonListDialog(String title, final List<ButtonItem> buttons, String cancelLabel) {
        String[] labels = new String[buttons.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = buttons.get(i).text;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setItems(labels, (d, which) -> {
                    ButtonItem item = buttons.get(which);
                    if (item.listener != null) {
                        item.listener.onClick();
                    }
                })
                .setNegativeButton(cancelLabel, null);
        show(builder);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void showOkCancel(String message, String okLabel, String cancelLabel, boolean cancelable,
                              final OkCancelDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okLabel, (d, which) -> listener.onOk())
                .setNegativeButton(cancelLabel, (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel());
        show(builder);
    }

    private void show(AlertDialog.Builder builder) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dismissDialog();
        dialog = builder.create();
        dialog.show();
    }
}
