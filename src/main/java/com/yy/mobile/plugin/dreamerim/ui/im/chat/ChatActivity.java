/*
 * Drives a one-to-one chat screen built on the HMR chat services. It reads the target uid and chat
 * type from the launching intent, looks up or creates the stored chat with that user, loads the
 * latest messages into a MessagesAdapter-backed list, and keeps that list current through store
 * and send listeners. Text, image and voice messages are composed in a ChatInputMenu, given
 * push-notification content and sent through ChatService, with statistics events reported around
 * each send. Subclasses supply the title, peer avatar, gating checks and the more-menu through the
 * abstract hooks. The chat field is set only once the conversation is entered, so the send helpers
 * do nothing before then, and the listeners registered on entry are removed in onDestroy.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cpiz.android.bubbleview.BubbleLinearLayout;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Notification;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yy.common.ui.widget.ActionBar;
import com.yy.core.auth.IAuthCore;
import com.yy.core.network.IConnectivityCore;
import com.yy.core.profile.IProfileCore;
import com.yy.core.user.bean.ZyUserInfo;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;
import com.yy.mobile.plugin.dreamerim.ui.im.utils.FileUtils;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.NoNetworkView;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu.ChatExtendMenu;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu.ChatInputMenu;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu.ChatMenuItemModel;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar.IntimacySeekBarCompoment;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.voicerecorder.CIMVoiceRecorderView;
import com.yy.mobile.richtext.EmoticonFilter;
import com.yy.mobile.ui.utils.DensityUtils;
import com.yy.mobile.util.ClipboardUtil;
import com.yy.mobile.util.CommonUtils;
import com.yy.mobile.util.LocalFileUtil;
import com.yy.mobile.util.log.Logger;
import com.yy.mobile.util.taskexecutor.TaskExecutor;
import com.yy.mobile.ylink.bridge.CoreApiManager;
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;
import com.yy.peiwan.baseui.BaseActivity;
import com.yy.peiwan.baseui.widget.dialog.ButtonItem;
import com.yy.peiwan.baseui.widget.dialog.DialogManager;
import com.yy.peiwan.baseui.widget.toast.CommonToast;
import com.yy.peiwan.util.StringUtils;
import com.yymobile.core.CoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * im 界面基类; 不能被反射直接创建
 */

public abstract class ChatActivity extends BaseActivity implements View.OnClickListener, ChatService.MessageListener, ChatStoreService.MessageListener, OnRefreshListener {
    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Kept so the anonymous listeners and permission callbacks can pass this activity as a Context
     * without qualifying ChatActivity.this.
     */
    private Activity activity;
    /**
     * msgLayout acts as an overlay. Opening or closing the input menu shows it and makes it
     * clickable, and tapping it hides it again and collapses the menu.
     */
    private RelativeLayout rootLayout, msgLayout;
    private FrameLayout topBarContainer;
    private ActionBar actionBar;
    /**
     * Anchor view handed to showMoreMenu when the action bar's right view is tapped.
     */
    private View morePosView;
    private NoNetworkView noNetworkView;
    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private MessagesAdapter messagesAdapter;
    private ChatInputMenu inputMenu;
    private CIMVoiceRecorderView voiceRecorderView;

    /**
     * Holds the full, untruncated title, while the action bar shows a length-limited version. It
     * is assigned only when the action bar exists.
     */
    private String title;
    /**
     * Assigned by loadChat when the conversation is entered and null until then; the send helpers
     * check it before building a message.
     */
    private Chat chat;
    private User targetUser;

    /**
     * Read from the KEY_EXTRA_TYPE extra, defaulting to 9 when the extra is absent; it is reported
     * as page_src in the page-view event.
     */
    private int chatType;
    /**
     * Read from the extra_uid extra, defaulting to 0; createConversation builds the target User
     * from it.
     */
    private long targetUid;

    /**
     * Caches the outcome of the voice permission checks. onResume clears it and the permission
     * callbacks set it, so a press can skip the AndPermission query once the permissions are
     * confirmed.
     */
    private boolean voicePermissionGranted = false;
    /**
     * Lets onRefresh run only one load-more fetch at a time; both callbacks of loadMoreMessages
     * clear it again.
     */
    private boolean loadingMore = false;

    /**
     * Holds the single take-picture entry. Its string resource id is also the value
     * setupExtendMenu's click listener matches against.
     */
    private List<ChatMenuItemModel> extendMenuItems = new ArrayList<ChatMenuItemModel>() {
        {
            add(new ChatMenuItemModel(R.string.im_chat_activity_takepic, R.drawable.ic_im_send_pic_btn, false));
        }
    };

    /**
     * The order of these calls matters. Views must exist before listeners are attached, and the
     * intent extras must be read before createConversation builds the target User from targetUid.
     * reportPageView reads the chatType set by readIntentExtras. initChatData runs after
     * createConversation returns, but creating a chat finishes asynchronously, so the conversation
     * may not be entered yet at that point.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activity = this;
        initViews();
        initListeners();
        readIntentExtras();
        createConversation();
        initChatData();
        reportPageView();
    }

    /**
     * Clears the cached flag on every resume so the next press of the voice button re-checks the
     * permissions through AndPermission. This avoids relying on a result from before the activity
     * was paused, for example after a visit to the system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        voicePermissionGranted = false;
    }

    /**
     * With a null intent, both fields keep their Java defaults of 0 for the uid and 0 for the chat
     * type, not the extra defaults of 0 and 9.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {

            targetUid = getIntent().getLongExtra("extra_uid", 0);
            chatType = getIntent().getIntExtra("KEY_EXTRA_TYPE", 9);
        }
        Logger.info(TAG, "mTargetUid=" + targetUid);
    }

    private void initViews() {
        rootLayout = findViewById(R.id.chatactivity_layout);
        msgLayout = findViewById(R.id.chat_msg_layout);
        topBarContainer = findViewById(R.id.im_top_bar_container);
        // Places an IntimacySeekBarCompoment fragment in the top-bar container; replace() drops
        // any fragment already there.
        getSupportFragmentManager().beginTransaction().replace(topBarContainer.getId(), new IntimacySeekBarCompoment()).commit();
        actionBar = findViewById(R.id.action_bar);
        morePosView = findViewById(R.id.btn_more_pos);
        noNetworkView = findViewById(R.id.no_network_view);
        listView = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.swipeLayout);
        voiceRecorderView = findViewById(R.id.voice_recorder);
        inputMenu = findViewById(R.id.input_menu);
        // These two setup calls use inputMenu and listView, so they must run after every lookup
        // above.
        initInputMenu();
        initMessagesList();
    }

    private void initListeners() {
        msgLayout.setOnClickListener(this);
        actionBar.getRightView().setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        // Pull-down is the gesture used to load older messages, and pull-up loading is switched
        // off.
        refreshLayout.setEnableLoadMore(false);
    }

    /**
     * Wires the input menu callbacks. Send requests pass through the canSendText gate, presses on
     * the primary menu drive voice recording, and opening or closing the menu re-shows the
     * msgLayout overlay. The extend menu and emoticons are set up after the listener.
     */
    private void initInputMenu() {
        inputMenu.initPrimaryMenu(false);
        inputMenu.setChatInputMenuListener(new ChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onSendMessage(String textContent) {
                // The subclass's canSendText decides whether to send; when it returns false the
                // text is dropped without a message.
                if (canSendText(textContent)) {
                    sendTextMessage(textContent);
                }
            }

            @Override
            public boolean onPrimaryMenuTouch(View v, MotionEvent event) {
                // The press is admitted by either the cached flag or a live check of both storage
                // permissions and RECORD_AUDIO, and a positive live check is cached for later
                // presses.
                if (voicePermissionGranted || AndPermission.hasPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})) {
                    voicePermissionGranted = true;
                    // The touch event is forwarded only when the subclass allows recording, and
                    // the recorder view's return value becomes this listener's result. A finished
                    // recording is sent as an audio message built from its file path.
                    if (canRecordVoice()) {
                        return voiceRecorderView.onPressToSpeakBtnTouch(v, event, new CIMVoiceRecorderView.EaseVoiceRecorderCallback() {
                            @Override
                            public void onRecordFinished(String voiceFilePath, int voiceTimeLength) {
                                sendAudioMessage(voiceFilePath);
                                Logger.info(TAG, "onVoiceRecordComplete: voiceFilePath = " + voiceFilePath + ", voiceTimeLength = " + voiceTimeLength);
                            }
                        });
                    }

                } else {
                    // Without the permissions, the press only starts a runtime request and records
                    // nothing. A grant just sets the flag so a later press can record, and a
                    // denial shows the explanation dialog.
                    AndPermission.with(ChatActivity.this.getContext())
                            .runtime()
                            .permission(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    voicePermissionGranted = true;
                                    Logger.info(TAG, "checkVoicePermission  granted :" + permissions);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    voicePermissionGranted = false;
                                    Logger.info(TAG, "checkVoicePermission  denied :" + permissions);
                                    showVoicePermissionDeniedDialog();
                                }
                            })
                            .start();
                }
                // Reached when the permissions were missing or canRecordVoice returned false, so
                // the touch is not consumed.
                return false;
            }

            @Override
            public void onMenuShown() {
                // Opening and closing both make the overlay visible and clickable; only a tap on
                // it, handled in onClick, hides it again.
                msgLayout.setClickable(true);
                msgLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuClosed() {
                msgLayout.setClickable(true);
                msgLayout.setVisibility(View.VISIBLE);
            }
        });
        setupExtendMenu();
        initInputMenuState();
    }

    private void initInputMenuState() {
        inputMenu.initEmoticons();
    }

    /**
     * Labels each item from its string resource, then registers all items with one listener that
     * dispatches on that resource id. Only the take-picture item is handled: it reports a
     * statistics event and opens the picture picker when the subclass's checkPicturePermission
     * returns true.
     */
    protected void setupExtendMenu() {
        for (ChatMenuItemModel item : extendMenuItems) {
            item.text = getString(item.itemId); // the title resource is the item's label
        }
        inputMenu.setExtendMenuItems(extendMenuItems, new ChatExtendMenu.ChatExtendMenuItemClickListener() {
            @Override
            public void onItemClick(int showRes, View view) {
                if (showRes == R.string.im_chat_activity_takepic) {
                    CoreManager.getStatisticCore().reportEvent("10302", "0004");
                    boolean isGranted = checkPicturePermission();
                    if (isGranted) {
                        showPicturePicker();
                    }
                }
            }
        });

    }

    /**
     * Offers to request the storage and record-audio permissions again. The OK button re-requests
     * them; if RECORD_AUDIO is then marked as always denied, AndPermission opens the permission
     * settings screen with request code 2020, otherwise this same dialog is shown again. The user
     * therefore loops until granting, always-denying or cancelling, and cancelling shows the plain
     * dialog from openAppSettings.
     */
    private void showVoicePermissionDeniedDialog() {
        final String msg = getResources().getString(R.string.dialog_message_get_storage_voice_permission_denied);
        final String str_open = getResources().getString(R.string.btn_to_open);
        final String str_deny = getResources().getString(R.string.btn_denied);
        getDialogManager().showOkCancelDialog(msg, str_open, str_deny, new DialogManager.OkCancelDialogListener() {
            @Override
            public void onCancel() {
                openAppSettings();
            }

            @Override
            public void onOk() {
                AndPermission.with(ChatActivity.this.getContext())
                        .runtime()
                        .permission(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"})
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                voicePermissionGranted = true;
                                Logger.info(TAG, "reqTryAgainPermission  granted :" + permissions);
                            }
                        }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // 用户不同意获取权限
                        Logger.info(TAG, "reqTryAgainPermission  denied :" + permissions);
                        voicePermissionGranted = false;
                        if (AndPermission.hasAlwaysDeniedPermission(activity, new String[]{"android.permission.RECORD_AUDIO"})) {
                            AndPermission.with(activity)
                                    .runtime()
                                    .setting()
                                    .start(2020);
                        } else {
                            showVoicePermissionDeniedDialog();
                        }
                    }
                })
                        .start();
            }
        });
    }

    /**
     * Only shows a message dialog with a null listener; it does not navigate anywhere itself.
     */
    private void openAppSettings() {
        final String msg = getResources().getString(R.string.dialog_message_get_storage_voice_permission);
        getDialogManager().showOkDialog(msg, null);
    }

    /**
     * Builds a two-button dialog: the album button opens the photo picker with request code 2010
     * and the camera button with 2011. onActivityResult treats both codes the same way and sends
     * the returned paths as images.
     */
    private void showPicturePicker() {
        List<ButtonItem> buttons = new ArrayList<>();
        ButtonItem albumButton = new ButtonItem(getString(R.string.im_str_local_pictures), new ButtonItem.OnClickListener() {
            @Override
            public void onClick() {
                CoreApiManager.getInstance().getApi(NavigationUtilApi.class).openPhotoPicker(ChatActivity.this, 2010, 3, 1);
            }
        });
        ButtonItem cameraButton = new ButtonItem(getString(R.string.im_str_open_camera), new ButtonItem.OnClickListener() {
            @Override
            public void onClick() {
                CoreApiManager.getInstance().getApi(NavigationUtilApi.class).openPhotoPicker(ChatActivity.this, 2011, 1, 1);
            }
        });
        buttons.add(albumButton);
        buttons.add(cameraButton);
        getDialogManager().showButtonListDialog(getResources().getString(R.string.im_str_send_pic), buttons, getResources().getString(R.string.str_cancel));
    }

    /**
     * Shows a bubble popup above the long-pressed item with copy, delete and clear actions. The
     * arrow is aligned to the anchor's right edge for RIGHT_MESSAGE items and to its left edge
     * otherwise. Each action dismisses the popup after starting its work, and delete and clear
     * each ask for confirmation first.
     */
    private void showMessageMenu(Message message, View anchorView, int msgType) {
        final RelativePos relativePos = new RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.ABOVE);
        // Sent messages get a different arrow placement from received ones.
        if (msgType == MessagesAdapter.MsgType.RIGHT_MESSAGE) {
            relativePos.setHorizontalRelate(RelativePos.ALIGN_RIGHT);
        } else {
            relativePos.setHorizontalRelate(RelativePos.ALIGN_LEFT);
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_im_msg_item_more, null);
        TextView btn_copy = (TextView) view.findViewById(R.id.btn_copy);
        TextView btn_delete = (TextView) view.findViewById(R.id.btn_delete);
        TextView btn_clear = (TextView) view.findViewById(R.id.btn_clear);
        BubbleLinearLayout mBubbleLayout = (BubbleLinearLayout) view.findViewById(R.id.mBubbleLayout);
        BubblePopupWindow popupWindow = new BubblePopupWindow(view, mBubbleLayout);
        // The 65dp padding is converted to pixels for the current screen density.
        popupWindow.setPadding(DensityUtils.dip2px(getContext(), 65));
        popupWindow.showArrowTo(anchorView, relativePos, 0, 0);
        // Only Text content gets the copy button made visible and wired to copy its text to the
        // clipboard. For other content the button keeps whatever visibility the layout gives it.
        if (message.getContent() instanceof Text) {
            final Text content = (Text) message.getContent();
            btn_copy.setVisibility(View.VISIBLE);
            btn_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtil.copyText(getContext(), content.getText());
                    CommonToast.showToast(R.string.copy_to_clipboard_done);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteMessage(message);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearMessages();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Removes the message only after the user confirms; cancelling does nothing.
     */
    private void confirmDeleteMessage(final Message message) {
        final String msg = getResources().getString(R.string.str_im_confirm_delete_message);
        getDialogManager().showConfirmDialog(msg, false, new DialogManager.OkCancelDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onOk() {
                removeMessage(message);
            }
        });
    }

    /**
     * Clears the whole chat's stored history after confirmation; cancelling does nothing.
     */
    private void confirmClearMessages() {
        final String msg = getResources().getString(R.string.str_im_confirm_clear_message);
        getDialogManager().showConfirmDialog(msg, false, new DialogManager.OkCancelDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onOk() {
                clearAllMessages();
            }
        });
    }

    /**
     * Creates the adapter and sets the user's own avatar when a profile is available. Item events
     * are routed through a delegate covering resend, avatar tap, image preview, long press and
     * send-state changes.
     */
    private void initMessagesList() {
        messagesAdapter = new MessagesAdapter(this);
        ZyUserInfo zyUserInfo = CoreManager.getCore(IProfileCore.class).getMyUserInfo();
        if (zyUserInfo != null)
            messagesAdapter.setSelfAvatarUrl(zyUserInfo.avatar);

        messagesAdapter.setDelegate(new MessagesAdapter.ChatMsgAdapterDelegate() {
            @Override
            public void onResendClick(Message message) {
                // A null message fails this assertion before any resend dispatch happens.
                Assert.assertNotNull("无效的消息", message);
                // The type code must match the content class because buildPushContent casts
                // according to it: 10 for Text, 12 for Audio and 11 for Image. Any other content
                // is not resent.
                if (message.getContent() instanceof Text) {
                    sendMessage(message, 10);
                } else if (message.getContent() instanceof Audio) {
                    sendMessage(message, 12);
                } else if (message.getContent() instanceof Image) {
                    sendMessage(message, 11);
                }
            }

            @Override
            public void onAvatarClick(Message message, int msgType) {
                Logger.info(TAG, "onAvatarClick uid=" + message.getSender().getId());
                CoreApiManager.getInstance().getApi(NavigationUtilApi.class).openUserProfile(ChatActivity.this, message.getSender().getId());
            }

            // Builds the preview gallery from every image message in the adapter, each
            // contributing its origin URL or, if that is empty, its thumbnail URL; images with
            // neither are skipped. The tapped image is located with the same preference rule. For
            // example, image A with an origin URL and image B with only a thumbnail, with B
            // tapped, give the list [A.origin, B.thumb] and position 1. When two images share a
            // URL, indexOf returns the first match.
            @Override
            public void onImageClick(Message message, int msgType) {
                List<Message> messages = messagesAdapter.getMessages();
                ArrayList<String> content = new ArrayList<>();
                for (Message msg : messages) {
                    if (msg.getContent() instanceof Image) {
                        Image image = (Image) msg.getContent();
                        if (!CommonUtils.isNullOrEmpty(image.originUrl)) {
                            content.add(image.originUrl);
                        } else if (!CommonUtils.isNullOrEmpty(image.thumbUrl)) {
                            content.add(image.thumbUrl);
                        }
                    }
                }
                String curImgUrl = "";
                Image image = (Image) message.getContent();
                if (!CommonUtils.isNullOrEmpty(image.originUrl)) {
                    curImgUrl = image.originUrl;
                } else if (!CommonUtils.isNullOrEmpty(image.thumbUrl)) {
                    curImgUrl = image.thumbUrl;
                }
                int curPosition = content.indexOf(curImgUrl);
                CoreApiManager.getInstance().getApi(NavigationUtilApi.class).openImagePreview(getContext(), content, curPosition);
            }

            @Override
            public void onItemLongClick(Message message, View view, int msgType) {
                showMessageMenu(message, view, msgType);

            }

            // Re-inserts or refreshes the message's row whenever its send state changes, for
            // example after a resend.
            @Override
            public void onMessageStateChanged(Message message) {
                if (messagesAdapter != null) {
                    messagesAdapter.addOrUpdateMessage(message);
                }
            }
        });
        listView.setAdapter(messagesAdapter);
        listView.setSelection(listView.getBottom());
    }

    /**
     * Looks up the stored chat for targetUid. An existing chat is entered right away, but only
     * when the HMR state is Opened. A missing chat is created asynchronously and entered from
     * createChat's success callback under the same state check.
     */
    private void createConversation() {
        targetUser = new User(targetUid);
        Logger.info(TAG, "createConversation HMR.State=" + HMR.getState() + "mTargetUser=" + targetUser);
        // This local lookup only decides between entering and creating; the field chat is assigned
        // later, in loadChat.
        final Chat chat = HMR.getService(ChatStoreService.class).getChat(targetUser);
        if (chat != null) {
            if (HMR.getState() == HMR.State.Opened) {
                enterConversation();
            }
        } else {
            createChat(targetUser);
        }
    }

    private void createChat(Identifiable user) {
        HMR.getService(ChatStoreService.class).createChat(user, new HMR.CompletionArg<Chat>() {
            @Override
            public void onSuccess(Chat result) {
                Logger.info(TAG, "createConversation onSuccess result" + result);
                if (HMR.getState() == HMR.State.Opened) {
                    enterConversation();
                }
            }

            @Override
            public void onFailed(Error error) {
                // A failure shows a toast with the error and leaves the screen without an entered
                // conversation, so the send helpers keep returning early.
                CommonToast.showToast("会话创建失败：" + error);
                Logger.error(TAG, "onFailed error = " + error);

            }
        });
    }

    /**
     * loadChat must come first because every later step reads the chat field. This activity is
     * then registered for store events on this chat and for ChatService events with a null chat
     * argument; onDestroy removes both with the same arguments. initChatDir receives the user's
     * own id and the target's id as strings.
     */
    private void enterConversation() {
        loadChat();
        fetchRecentMessages();
        HMR.getService(ChatStoreService.class).addMessageListener(chat, this);
        HMR.getService(ChatService.class).addMessageListener(null, this);
        FileUtils.getInstance().initChatDir(Long.toString(HMR.getMe().getId()), Long.toString(chat.getTarget().getId()), this);
    }

    /**
     * Marks the chat as read both on the local object and in the store. resetUnread is given a
     * null completion, so its outcome is not observed.
     */
    private void loadChat() {
        chat = HMR.getService(ChatStoreService.class).getChat(targetUser);
        chat.setUnreadNum(0);
        HMR.getService(ChatStoreService.class).resetUnread(chat, null);
        Assert.assertNotNull("无效会话", chat);
    }

    private void fetchRecentMessages() {
        // Fetches up to 20 messages with no before-message bound, unlike loadMoreMessages. On
        // success they are prepended and the list scrolls to the last row.
        FetchingClauses clauses = new FetchingClauses().setLimit(20);
        HMR.getService(ChatStoreService.class).fetchMessages(chat, clauses, new HMR.CompletionArg<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                Logger.info(TAG, "fetchMessages messages.size=" + messages.size());
                if (messagesAdapter != null) {
                    messagesAdapter.prependMessages(messages);
                    listView.setSelection(messagesAdapter.getCount());
                }
            }

            @Override
            public void onFailed(Error error) {
                showErrorToast(error);

            }
        });
    }

    /**
     * Pages backwards. When the adapter holds messages, its oldest one at position 0 bounds a
     * fetch of up to 20 earlier messages. The refresh indicator is stopped and loadingMore is
     * cleared on both success and failure, so a later pull can fetch again.
     */
    private void loadMoreMessages() {
        FetchingClauses clauses = new FetchingClauses().setLimit(20);
        if (messagesAdapter != null && messagesAdapter.getCount() > 0) {
            clauses.setBeforeMessage(messagesAdapter.getMessage(0));
        }
        HMR.getService(ChatStoreService.class).fetchMessages(chat, clauses, new HMR.CompletionArg<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                loadingMore = false;
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
                // An empty page means nothing older is stored, so a toast says so and the list is
                // left unchanged.
                if (messages.size() == 0) {
                    CommonToast.showToast(R.string.str_no_more_data);
                } else {
                    messagesAdapter.prependMessages(messages);
                    // Selecting the number of prepended rows keeps the previously oldest message
                    // in view. With 20 rows shown and 15 older messages returned, that message
                    // moves to index 15 and stays at the top.
                    listView.setSelection(messages.size());
                }
            }

            @Override
            public void onFailed(Error error) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
                loadingMore = false;
                showErrorToast(error);
            }
        });
    }

    /**
     * Reports the page-view statistics event with page_src set to the chat type.
     */
    private void reportPageView() {
        Map<String, String> params = new HashMap<>();
        params.put("page_src", String.valueOf(getChatType()));
        CoreManager.getStatisticCore().reportEventWithProperties("10302", "0001", params);
    }

    /**
     * The action bar shows the title through StringUtils.limitLength with a limit of 10, while the
     * title field keeps the full string. Nothing is stored when the action bar is missing.
     */
    protected void setChatTitle(String chatTitle) {
        if (actionBar != null) {
            actionBar.setTitle(StringUtils.limitLength(chatTitle, 10));
            title = chatTitle;
        }
    }

    /**
     * Subclass hook for the peer's avatar; the call is ignored until the adapter exists.
     */
    protected void updateAdapterAvatar(String path) {
        if (messagesAdapter != null)
            messagesAdapter.setPeerAvatarUrl(path);
    }

    protected long getTargetUid() {
        return targetUid;
    }

    protected int getChatType() {
        return chatType;
    }

    protected View getRootLayout() {
        return rootLayout;
    }

    /**
     * Each send helper returns silently until loadChat has set chat. It then wraps the content in
     * a Message addressed to the chat's target and passes the matching type code to sendMessage.
     */
    protected void sendTextMessage(String content) {
        if (chat == null) {
            return;
        }
        Message message = new Message(chat.getTarget(), new Text(content));
        sendMessage(message, 10);
    }

    protected void sendImageMessage(String imagePath) {
        if (chat == null) {
            return;
        }
        Image image = Image.createImage(imagePath);
        Message message = new Message(chat.getTarget(), image);
        sendMessage(message, 11);
    }

    protected void sendAudioMessage(String voiceFilePath) {
        if (chat == null) {
            return;
        }
        Audio audio = Audio.create(voiceFilePath);
        Message message = new Message(chat.getTarget(), audio);
        sendMessage(message, 12);
    }

    /**
     * Captures the last content message before sending so reportSendStat can tell whether this
     * send answers the peer. Push content built for the type code is attached before the send. On
     * success the list scrolls to the end and a sent event is reported.
     */
    private void sendMessage(Message message, final int type) {
        Message lastMsg = messagesAdapter.getLastContentMessage();
        PushContent pushContent = buildPushContent(message, type);
        message.setPushContent(pushContent);
        reportSendStat(lastMsg);
        HMR.getService(ChatService.class).send(message, new HMR.Completion() {
            @Override
            public void onSuccess() {
                Logger.info(TAG, "send onSuccess");
                if (messagesAdapter != null) {
                    listView.setSelection(messagesAdapter.getCount());
                }
                reportMessageSent();
            }

            @Override
            public void onFailed(Error error) {
                Logger.info(TAG, "send onFailed" + error.toString());
                // Error codes 3001 and 3003 each get a dedicated string-resource toast, and any
                // other failure shows the error's text.
                if (error.code == 3001) {
                    CommonToast.showToast(R.string.str_im_message_blacklist);
                } else if (error.code == 3003) {
                    CommonToast.showToast(R.string.str_im_message_illegal);
                } else {
                    showErrorToast(error);
                }
            }
        });
    }

    /**
     * The row leaves the adapter only after the store confirms the removal; on failure the error
     * is shown and the row stays.
     */
    private void removeMessage(final Message message) {
        Assert.assertNotNull("无效的消息", message);
        RemovingClauses clauses = new RemovingClauses().setOne(message);
        HMR.getService(ChatStoreService.class).removeMessages(chat, clauses, new HMR.Completion() {
            @Override
            public void onSuccess() {
                if (messagesAdapter != null) {
                    messagesAdapter.removeMessage(message);
                }
            }

            @Override
            public void onFailed(Error error) {
                showErrorToast(error);
            }
        });
    }

    /**
     * Follows the same pattern as removeMessage but with a clear-all clause; on success every row
     * is dropped through clearMessages.
     */
    private void clearAllMessages() {
        RemovingClauses clauses = new RemovingClauses().setClearAll();
        HMR.getService(ChatStoreService.class).removeMessages(chat, clauses, new HMR.Completion() {
            @Override
            public void onSuccess() {
                if (messagesAdapter != null) {
                    messagesAdapter.clearMessages();
                }
            }

            @Override
            public void onFailed(Error error) {
                showErrorToast(error);
            }
        });
    }

    /**
     * Builds the push notification from three parts: the sender's nick, a preview line and a JSON
     * payload whose action field is an app-scheme URI ending in the current user's id. The nick
     * falls back to an empty name when the profile or nick is missing. Type 10 previews the text
     * with emoticons replaced by a placeholder, types 11 and 12 use fixed image and voice
     * placeholders, and any other code leaves the result null.
     */
    private PushContent buildPushContent(Message message, int type) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("exampleapp://im/chat/" + CoreManager.getCore(IAuthCore.class).getUserId());
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", buffer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "sendMessage e=" + e.getMessage());
        }
        Logger.info(TAG, "sendMessage payload =" + payload.toString());
        String name = "";
        ZyUserInfo selfInfo = CoreManager.getCore(IProfileCore.class).getUserInfo(
                CoreManager.getCore(IAuthCore.class).getUserId());
        if (selfInfo != null && !TextUtils.isEmpty(selfInfo.nick)) {
            name = selfInfo.nick;
        }
        PushContent curMessage = null;
        switch (type) {
            //文字
            case 10:
                // The cast relies on type 10 being passed only with Text content, which
                // sendTextMessage and the resend dispatch both ensure.
                String lastContent = ((Text) message.getContent()).getText();
                lastContent = EmoticonFilter.replaceEmoticons(lastContent, "[表情]");
                Logger.debug(TAG, "lastContent=" + lastContent);
                curMessage = new PushContent(name, lastContent, payload.toString().getBytes(), "");
                break;
            // 发送图片
            case 11:
                curMessage = new PushContent(name, "[图片]", payload.toString().getBytes(), "");
                break;
            // 发送语音消息
            case 12:
                curMessage = new PushContent(name, "[语音]", payload.toString().getBytes(), "");
                break;
            default:
                break;
        }
        if (curMessage != null && curMessage.getPayload() != null) {
            Logger.info(TAG, "curMessage payload=" + new String(curMessage.getPayload()));
        }
        return curMessage;
    }

    /**
     * is_reply_news is "1" when the last content message came from someone other than the current
     * user. It is "0" when that message was the user's own or when there was no earlier message.
     * Here sended_uid carries the current user's id.
     */
    private void reportSendStat(Message lastMsg) {
        Map<String, String> params = new HashMap<>();
        params.put("sended_uid", String.valueOf(CoreManager.getCore(IAuthCore.class).getUserId()));
        if (lastMsg != null) {
            if (lastMsg.getSender().getId() == CoreManager.getCore(IAuthCore.class).getUserId()) {
                params.put("is_reply_news", "0");
            } else {
                params.put("is_reply_news", "1");
            }
        } else {
            params.put("is_reply_news", "0");
        }
        CoreManager.getStatisticCore().reportEventWithProperties("10302", "0002", params);
    }

    /**
     * Unlike reportSendStat, sended_uid here carries the target's uid.
     */
    private void reportMessageSent() {
        Map<String, String> params = new HashMap<>();
        params.put("sended_uid", String.valueOf(getTargetUid()));
        CoreManager.getStatisticCore().reportEventWithProperties("10302", "0003", params);
    }

    /**
     * Called with morePosView as its anchor when the action bar's right view is tapped.
     */
    public abstract void showMoreMenu(View view);

    /**
     * 判断当前是否能发送文本消息
     *
     * @return false 表示此时不能进行文本消息发送
     */
    protected abstract boolean canSendText(String content);

    /**
     * 判断当前的是否能录音 .
     */
    protected abstract boolean canRecordVoice();

    /**
     * Gates the take-picture item: the picker opens only when this returns true.
     */
    protected abstract boolean checkPicturePermission();

    /**
     * Tapping the action bar's right view opens the subclass more-menu. Tapping the overlay hides
     * it, makes it non-clickable, and resets and collapses the input menu.
     */
    @Override
    public void onClick(View v) {
        if (v == actionBar.getRightView()) {
            showMoreMenu(morePosView);
        } else if (v.getId() == R.id.chat_msg_layout) {
            msgLayout.setVisibility(View.GONE);
            msgLayout.setClickable(false);
            if (inputMenu != null) {
                inputMenu.resetPrimaryMenu();
                inputMenu.collapseMenu();
            }
        }
    }

    /**
     * Pull-to-refresh loads older messages, and a pull made while a fetch is in flight is ignored.
     */
    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        if (!loadingMore) {
            loadingMore = true;
            loadMoreMessages();
        }
    }

    /**
     * Handles only OK results with request code 2010 or 2011, reading the picked paths from the
     * portrait_clip_key extra. With no network, the picked files are deleted and a tip is shown,
     * so nothing is queued. Otherwise each non-empty path is sent as an image after a 100 ms delay
     * on TaskExecutor, and empty paths are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Logger.infoFormat(TAG, "onActivityResult return is not ok,resultCode=%d", resultCode);
            return;
        }
        if (data != null && (requestCode == 2010 || requestCode == 2011)) {
            String[] picPaths = data.getStringArrayExtra("portrait_clip_key");
            if (!isNetworkAvailable()) {
                for (int i = 0; i < picPaths.length; i++) {
                    LocalFileUtil.deleteFile(picPaths[i]);
                }
                showNetworkUnavailableTip();
                return;
            }
            for (int i = 0; i < picPaths.length; i++) {
                final String picturePath = picPaths[i];
                if (!TextUtils.isEmpty(picturePath)) {
                    TaskExecutor.postDelayed(new TaskExecutor.TipRunnable() {
                        @Override
                        public void run() {
                            sendImageMessage(picturePath);
                        }
                    }, 100L);
                } else {
                    Logger.error(TAG, "no picture info.");
                }
            }

        }
    }

    /**
     * Subclass hook called as the second-to-last step of onCreate, after createConversation has
     * started.
     */
    public abstract void initChatData();

    /**
     * Shared failure handler: shows the error's text as a toast and logs it.
     */
    protected void showErrorToast(Error error) {
        CommonToast.showToast(error.toString());
        Logger.info(TAG, "printErrorToast: " + error.toString());
    }

    @Override
    public void onRevokeMessage(@NonNull Message message) {
        Logger.debug(TAG, "onRevokeMessage message" + message);
    }

    @Override
    public void beforeSendingMessage(@NonNull Message message) {
        Logger.debug(TAG, "beforeSendingMessage message" + message);
    }

    @Override
    public void afterSendingMessage(@NonNull Message message) {
        Logger.debug(TAG, "afterSendingMessage message" + message);
    }

    @Override
    public void beforeReceivingMessage(@NonNull Message message) {
        Logger.debug(TAG, "beforeReceivingMessage message" + message);
    }

    /**
     * Only Notification content produces a short toast with its text; other received messages are
     * just logged.
     */
    @Override
    public void afterReceivingMessage(@NonNull Message message) {
        Logger.debug(TAG, "afterReceivingMessage message" + message);
        //用于显示一些提示性文字
        if (message.getContent() instanceof Notification) {
            Toast.makeText(activity, "通知消息: " + ((Notification) message.getContent()).getNotification(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds or updates the new stored message in the list and scrolls to the end. The unread count
     * is then reset for the chat passed in, because the user is viewing it.
     */
    @Override
    public void afterAddingMessage(Chat chat, Message message) {
        Logger.debug(TAG, "afterAddingMessage message" + message);
        if (messagesAdapter != null) {
            messagesAdapter.addOrUpdateMessage(message);
            listView.setSelection(messagesAdapter.getCount());
        }
        HMR.getService(ChatStoreService.class).resetUnread(chat, null);
    }

    @Override
    public void afterUpdateMessage(Chat chat, Message message) {
        Logger.debug(TAG, "afterUpdateMessage message" + message);
    }

    /**
     * Drops each affected row from the adapter, one by one, before the store removes the messages.
     */
    @Override
    public void beforeRemovingMessages(Chat chat, List<Message> messages) {
        Logger.debug(TAG, "beforeRemovingMessages message" + messages);
        if (messagesAdapter != null) {
            for (Message message : messages) {
                messagesAdapter.removeMessage(message);
            }
        }
    }

    /**
     * Empties the adapter once the store reports that the chat was cleared.
     */
    @Override
    public void afterClearMessages(Chat chat) {
        Logger.debug(TAG, "afterClearMessages message" + chat);
        if (messagesAdapter != null) {
            messagesAdapter.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.info(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * The no-network banner is shown only for NetworkUnavailable; every other state hides it.
     */
    @Override
    public void onConnectivityChange(IConnectivityCore.ConnectivityState lastState, IConnectivityCore.ConnectivityState currentState) {
        super.onConnectivityChange(lastState, currentState);
        Logger.info(TAG, "onConnectivityChange currentState=" + currentState);
        if (currentState == IConnectivityCore.ConnectivityState.NetworkUnavailable) {
            noNetworkView.setVisibility(View.VISIBLE);
        } else {
            noNetworkView.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the adapter and unregisters both listeners with the same arguments enterConversation
     * used to register them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        if (messagesAdapter != null) {
            messagesAdapter.clear();
        }
        HMR.getService(ChatStoreService.class).removeMessageListener(chat, this);
        HMR.getService(ChatService.class).removeMessageListener(null, this);
    }
}
