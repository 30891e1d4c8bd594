/*
 * Runs a one-to-one chat screen on top of ChatActivity. At start it loads the other user's
 * profile, which sets the title, avatar and any preset first message, and it loads whether that
 * user is blacklisted. A "more" popup uses that blacklist flag to choose between block and
 * unblock, and it also offers a report that captures the screen and uploads the screenshot. Report
 * results and block notices come back as bus events through a binder created in onCreate and
 * unbound in onDestroy. Sends and voice recording are refused without network, and touches are
 * swallowed until privacy terms are agreed.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.chat;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cpiz.android.bubbleview.BubbleLinearLayout;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.BubbleStyle;
import com.yanzhenjie.permission.AndPermission;
import com.yy.android.sniper.annotation.inject.BusEvent;
import com.yy.android.sniper.api.event.EventBinder;
import com.yy.core.im.IImCore;
import com.yy.core.im.eventargs.OnBlackUserEventArgs;
import com.yy.core.media.channel.IMediaCore;
import com.yy.core.profile.IProfileCore;
import com.yy.core.report.Bs2Response;
import com.yy.core.report.IUploadBs2Core;
import com.yy.core.room.protocol.BaseEntity;
import com.yy.core.user.bean.ZyUserInfo;
import com.yy.mobile.RxBus;
import com.yy.mobile.event.ShowPrivacyEvent;
import com.yy.mobile.event.PermissionRequestEvent;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.utils.PhotoUtils;
import com.yy.mobile.util.StringUtils;
import com.yy.mobile.util.FileUtils;
import com.yy.mobile.util.PrivacyState;
import com.yy.mobile.util.log.Logger;
import com.yy.mobile.util.taskexecutor.TaskExecutor;
import com.yy.peiwan.baseui.widget.dialog.ButtonItem;
import com.yy.peiwan.baseui.widget.dialog.DialogManager;
import com.yy.peiwan.baseui.widget.toast.CommonToast;
import com.yy.peiwan.events.OnReportPersonOrImEventArgs;
import com.yymobile.core.CoreFactory;
import com.yymobile.core.CoreManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PersonalChatActivity extends ChatActivity {

    private final static String LOG_TAG = "PersonalChatActivity";
    /**
     * Starts as the cached profile, which may be null, and is replaced by each non-null result of
     * the fresh request.
     */
    private ZyUserInfo userInfo;
    /**
     * Stays false until the first status query returns. It decides both the label and the action
     * of the block item in the more menu.
     */
    private boolean isBlacklisted;
    private EventBinder eventBinder;
    /**
     * Set by onBlackUserEvent and checked in onResume, so the screen closes the next time it
     * resumes.
     */
    private boolean shouldFinish;
    private String defaultChatText;

    @Override
    public void initChatData() {
        loadUserInfo();
        loadBlackStatus();
    }

    private void loadUserInfo() {
        // The cached copy fills the title and avatar at once, before the network request below
        // returns.
        userInfo = CoreFactory.getCore(IProfileCore.class).getCachedUserInfo(getTargetUid());
        if (userInfo != null) {
            setChatTitle(userInfo.nick);
            updateAdapterAvatar(userInfo.avatar);
        }

        addDisposable(CoreFactory.getCore(IProfileCore.class).
                requestUserInfo(getTargetUid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ZyUserInfo>() {
                    @Override
                    public void accept(ZyUserInfo dataBean) throws Exception {

                        Logger.info(LOG_TAG, "getImUserInfo accept dataBean=" + dataBean);

                        // A null result keeps whatever came from the cache.
                        if (dataBean != null) {
                            userInfo = dataBean;
                            updateUserViews();
                            // The preset text is handled only after a fresh profile arrives, so no
                            // preset message goes out if this request fails.
                            handleDefaultChatText();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.info(LOG_TAG, "getImUserInfo error : " + throwable);
                    }
                }));
    }

    private void updateUserViews() {
        setChatTitle(userInfo.nick);
        updateAdapterAvatar(userInfo.avatar);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the finger-up step is swallowed. Without it a tap never completes, so no click
        // fires, and each lift while privacy is not agreed posts another ShowPrivacyEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && checkPrivacy()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean checkPrivacy() {
        Logger.info(LOG_TAG, "checkPrivacy ");
        if (!PrivacyState.agreed) {
            RxBus.getDefault().post(new ShowPrivacyEvent(this));
            return true;
        }
        return false;
    }

    private void handleDefaultChatText() {
        defaultChatText = getIntent().getStringExtra("extra_default_chat_text");
        // Sent once: a recreated screen (e.g. on rotation) gets the same intent back.
        getIntent().removeExtra("extra_default_chat_text");
        // An empty preset sends nothing. Non-empty text still has to pass the same network check
        // as typed text.
        if (!StringUtils.isEmpty(defaultChatText)){
            if (canSendText(defaultChatText)) {
                sendTextMessage(defaultChatText);
            }
        }
    }

    @Override
    protected boolean checkPicturePermission() {
        // Despite the name, this checks only network availability and no runtime permission.
        if (!isNetworkAvailable()) {
            CommonToast.showToast(R.string.str_send_im_send_failed_network_error);
            return false;
        }
        return true;
    }

    @Override
    protected boolean canSendText(String text) {
        if (!isNetworkAvailable()) {
            CommonToast.showToast(R.string.str_send_im_send_failed_network_error);
            return false;
        }
        return true;
    }

    @Override
    protected boolean canRecordVoice() {
        if (!isNetworkAvailable()) {
            CommonToast.showToast(R.string.str_send_im_send_failed_network_error);
            return false;
        } else if (CoreFactory.getCore(IMediaCore.class).isMicInUse()) {
            CommonToast.showToast(R.string.str_send_im_send_failed_mic_conflict);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void showMoreMenu(View view) {
        //弹出
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_im_more, null);
        BubbleLinearLayout mBubbleLinearLayout = (BubbleLinearLayout) contentView.findViewById(R.id.mBubbleLayout);
        // The popup is built anew each time the menu opens, with its arrow pointing up at the
        // tapped view.
        final BubblePopupWindow popupWindow = new BubblePopupWindow(contentView, mBubbleLinearLayout);
        popupWindow.showArrowTo(view, BubbleStyle.ArrowDirection.Up);
        TextView mReportUserTv = (TextView) contentView.findViewById(R.id.btn_report);
        TextView mBlackUserTv = (TextView) contentView.findViewById(R.id.btn_black);

        //举报
        mReportUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        //拉黑或解除黑名单
        mBlackUserTv.setText(isBlacklisted ? getResources().getString(R.string.str_to_unblock) : getResources().getString(R.string.str_to_blacklist));
        mBlackUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch reads the flag again at click time. Unblocking happens at once, while
                // blocking first asks for confirmation.
                if (isBlacklisted) {
                    unblockUser();
                } else {
                    showBlackConfirmDialog();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        //上报“更多”菜单的点击统计
        CoreManager.getStatisticCore().reportEvent("10302", "0006");
    }

    private void showReportDialog() {
        List<ButtonItem> buttons = new ArrayList<>();
        buttons.add(new ButtonItem(getResources().getString(R.string.str_report), new ButtonItem.OnClickListener() {
            @Override
            public void onClick() {
                // The screenshot is taken before the permission check. Without storage permission
                // a permission request is posted and nothing is uploaded, so the user has to tap
                // report again.
                String screenShotPath = PhotoUtils.captureScreen(getRootLayout());
                Logger.info(LOG_TAG, "screenShotPath" + screenShotPath);
                if (checkStoragePermission(PersonalChatActivity.this)) {
                    showLoading(getResources().getString(R.string.str_report_collect_data));
                    // The loading view shown here is hidden on an upload failure, or later by
                    // onReportResult once the report itself returns.
                    uploadScreenshot(screenShotPath, 0);
                }
            }
        }));
        getDialogManager().showButtonListDialog(buttons, getResources().getString(R.string.str_cancel));
    }

    boolean checkStoragePermission(Activity context) {
        // Both read and write external storage must be granted for this to return true.
        if (!AndPermission.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            RxBus.getDefault().post(new PermissionRequestEvent(true, context));
            return false;
        }
        return true;
    }

    private void uploadScreenshot(final String screenshotPath, int type) {
        CoreFactory.getCore(IUploadBs2Core.class).uploadToBs2(screenshotPath, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bs2Response>() {
                    @Override
                    public void accept(Bs2Response bs2Response) throws Exception {

                        Logger.info(LOG_TAG, "uploadToBs2Observable accept:" + bs2Response);
                        if (bs2Response != null) {
                            // On result 0 the local file is deleted and the uploaded response is
                            // passed to the report call, and the loading view stays up until
                            // onReportResult. Result 1 and a null response both show a failure.
                            // Any other result value leaves the loading view as it is.
                            if (bs2Response.result == 0) {
                                FileUtils.deleteFile(screenshotPath);
                                CoreFactory.getCore(IImCore.class).reportIm(getTargetUid(), bs2Response.response, 2);
                            } else if (bs2Response.result == 1) {
                                hideLoading();
                                CommonToast.showToast(getResources().getString(R.string.str_report_failed));
                            }
                        } else {
                            hideLoading();
                            CommonToast.showToast(getResources().getString(R.string.str_report_failed));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        CommonToast.showToast(getResources().getString(R.string.str_report_failed));
                        Logger.info(LOG_TAG, "uploadToBs2Observable error throwable:" + throwable);
                    }
                });
    }

    //展示弹框二次确认是否拉黑
    private void showBlackConfirmDialog() {
        getDialogManager().showOkCancelDialog(
                getResources().getString(R.string.str_black_dialog_tips),
                false,
                new DialogManager.OkCancelDialogListener() {
                    @Override
                    public void onOk() {
                        blockUser();
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    //查看是否黑名单用户
    private void loadBlackStatus() {
        // Also runs again after a successful unblock, so the flag follows the server rather than
        // being set locally.
        addDisposable(CoreFactory.getCore(IImCore.class).queryBlackStatus(getTargetUid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        Logger.info(LOG_TAG, "getBlackStatus accept : " + aBoolean);
                        isBlacklisted = aBoolean;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.info(LOG_TAG, "getBlackStatus error : " + throwable);
                    }
                })
        );
    }

    //将用户移出黑名单
    private void unblockUser() {
        addDisposable(CoreFactory.getCore(IImCore.class).removeFromBlacklist(getTargetUid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseEntity>() {
                    @Override
                    public void accept(BaseEntity baseEntity) throws Exception {
                        Logger.info(LOG_TAG, "toUnBlockUser accept : " + baseEntity);
                        if (baseEntity != null && baseEntity.isSuccess()) {
                            // Re-queries the status instead of setting isBlacklisted to false
                            // directly.
                            loadBlackStatus();
                            CommonToast.showToast(R.string.str_unblock_success);
                        } else {
                            CommonToast.showToast(R.string.str_unblock_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.info(LOG_TAG, "toUnBlockUser error : " + throwable);
                        CommonToast.showToast(R.string.str_unblock_failed);
                    }
                }));
    }

    //将用户踢到黑名单
    private void blockUser() {
        addDisposable(CoreFactory.getCore(IImCore.class).addToBlacklist(getTargetUid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseEntity>() {
                    @Override
                    public void accept(BaseEntity baseEntity) throws Exception {
                        Logger.info(LOG_TAG, "toBlackUser accept : " + baseEntity);
                        if (baseEntity != null && baseEntity.isSuccess()) {
                            CommonToast.showToast(R.string.str_black_success);
                            // The screen closes 1000 ms after the success toast is shown, using
                            // the base class handler.
                            getHandler().postDelayed(new TaskExecutor.TaskRunnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000);
                        } else {
                            CommonToast.showToast(R.string.str_black_failed);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.info(LOG_TAG, "toBlackUser error : " + throwable);
                        CommonToast.showToast(R.string.str_black_failed);
                    }
                }));
    }

    /**
     * Delivered through the event binder. It ends the loading view started by showReportDialog,
     * and a missing response counts as a failure.
     */
    @BusEvent(sync = true)
    public void onReportResult(OnReportPersonOrImEventArgs args) {
        Logger.info(LOG_TAG, "onReportPersonOrImEvent args:" + args);
        hideLoading();
        if (null != args.response && args.response.result == 0) {
            CommonToast.showToast(getResources().getString(R.string.str_report_success));
        } else {
            CommonToast.showToast(getResources().getString(R.string.str_report_failed));
        }
    }

    @BusEvent(sync = true)
    public void onBlackUserEvent(OnBlackUserEventArgs args) {
        Logger.info(LOG_TAG, "onBlackUserEvent args:" + args);
        // Events about other users are ignored. The screen is not finished here but flagged for
        // the next onResume.
        if (args != null && args.uid == getTargetUid()) {
            shouldFinish = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a block notice that arrived while the screen was in the background, as well as
        // one received while it was visible.
        if (shouldFinish) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userInfo = null;
        // Unbinding stops bus events from reaching this instance after it is destroyed.
        if (eventBinder != null){
            eventBinder.unBindEvent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One binder per instance. Its registerEvents subscribes only once even if bindEvent runs
        // again.
        if (eventBinder == null){
            eventBinder = new PersonalChatActivity$$EventBinder();
        }
        eventBinder.bindEvent(this);
    }
}
