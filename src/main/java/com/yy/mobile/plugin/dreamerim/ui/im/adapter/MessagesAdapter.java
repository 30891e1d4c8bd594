/*
 * Backs a chat list view. It keeps an ordered list of chat messages and picks one of eight row
 * layouts for each message, based on its content kind and on whether the current user sent it.
 * Each row is filled by a view holder kept in the row's tag. Each holder registers as a state
 * listener for the message it shows, so upload progress, archiving and failure redraw the row in
 * place and are passed on to the delegate. Clicks on avatars, images, the resend icon and long
 * presses go out through ChatMsgAdapterDelegate. The constructor wires air-ticket rich text so
 * that sending or tapping a ticket records a statistics event, and tapping also joins the ticket's
 * channel.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syroren.im.HMR;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Preparing;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.UploadService;
import com.yy.common.Image.ImageConfig;
import com.yy.common.Image.ImageManager;
import com.yy.common.util.AppContextHolder;
import com.yy.core.IPluginChannelCore;
import com.yy.core.hiido.HeartStatistics;
import com.yy.mobile.image.CircleImageView;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.modal.CustomChatContent;
import com.yy.mobile.plugin.dreamerim.ui.im.utils.HummerUtils;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.RichTextManager;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.wrap.RichTextWrapper;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice.CIMChatRowVoicePlayerView;
import com.yy.mobile.richtext.ChannelAirTicket;
import com.yy.mobile.richtext.RichTextListeners;
import com.yy.mobile.util.TextUtil;
import com.yy.mobile.util.TimeUtil;
import com.yy.mobile.util.log.LogUtil;
import com.yy.peiwan.util.GlobleActivityManager;
import com.yymobile.core.CoreFactory;
import com.yymobile.core.CoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for messages.
 */
public class MessagesAdapter extends BaseAdapter {
    private static final String TAG = MessagesAdapter.class.getSimpleName();

    /**
     * Backing list in display order, oldest first: prependMessages inserts at index 0,
     * addOrUpdateMessage appends, and getView reads position - 1 as the message shown above the
     * current one.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Every holder getView has handed out, recorded once each, so clear() can reset them and
     * detach their message state listeners before the data goes away.
     */
    private List<ViewHolder> viewHolders = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Copied into each holder when its row is inflated, so rows created before setDelegate keep
     * the delegate that was current at that time.
     */
    private ChatMsgAdapterDelegate delegate;
    /**
     * Static, so every adapter instance and every holder reads the same two URLs; bindAvatar loads
     * the peer URL into even (received) rows and the self URL into odd (sent) rows.
     */
    private static String peerAvatarUrl, selfAvatarUrl;
    private Context context;

    public MessagesAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        context = activity.getApplicationContext();
        // Runs before any row is bound, so messages with custom content can be recognised as
        // CustomChatContent by getMessageViewType and getLastContentMessage.
        CustomChatContent.register();
        // Both air-ticket listeners are registered on the shared RichTextManager under this
        // class's TAG, so any rich text rendered here that holds a channel air ticket reports back
        // to these callbacks.
        RichTextManager.getInstance().setFeatureConfig(RichTextManager.Feature.CHANNELAIRTICKET
                , createAirTicketSendListener(), TAG);
        RichTextManager.getInstance().setFeatureValue(RichTextManager.Feature.CHANNELAIRTICKET
                , createAirTicketSpanClickListener(), TAG);
    }

    private RichTextListeners.OnSendListener createAirTicketSendListener()
    {
        return new RichTextListeners.OnSendListener() {

            // Data of any type other than ChannelAirTicket.SendInfo is ignored. For a send, the
            // ticket's sid and subSid go into the event parameters as strings and the other fields
            // are fixed.
            @Override
            public void onSend(Object data) {
                //统计点击机票发送的次数
                if (data instanceof ChannelAirTicket.SendInfo) {
                    ChannelAirTicket.SendInfo airTicketSend = (ChannelAirTicket.SendInfo) data;
                    Map<String, String> params = new HashMap();
                    params.put("aid", "0");
                    params.put("sid", String.valueOf(airTicketSend.sid));
                    params.put("ssid", String.valueOf(airTicketSend.subSid));
                    params.put("prod_id", "0");
                    params.put("air_tikt_src", "1");
                    CoreManager.getStatisticCore().sendEvent("10704", "0001", params);
                }
            }
        };
    }

    private RichTextListeners.OnSpanClickListener createAirTicketSpanClickListener()
    {
         return new RichTextListeners.OnSpanClickListener() {

             /**
             * 机票点击回调
             *
            */
            @Override
            public void onSpanClick(View view, Object data) {
                // On a tap on a ChannelAirTicket.Span, the code logs the target, updates
                // HeartStatistics, sends a statistics event with the same parameter layout as the
                // send listener, and then joins the channel through the activity in the
                // foreground. Other data is only logged.
                LogUtil.info(TAG, "->onSpanClickListener : " + data);
                 //统计点击机票的次数
                if (data instanceof ChannelAirTicket.Span) {
                    ChannelAirTicket.Span airTicketSpan = (ChannelAirTicket.Span) data;
                    Activity currentActivity = GlobleActivityManager.INSTANCE.getCurrentActivity();
                    LogUtil.infoFormat(TAG,"->onSpanClickListener activity=%s,sid=%d,subSid=%d",currentActivity.toString(),airTicketSpan.getSid()
                    ,airTicketSpan.getSubSid());
                    HeartStatistics.instance().setChnEnt(8);
                    Map<String, String> params = new HashMap();
                    params.put("aid", "0");
                    params.put("sid", String.valueOf(airTicketSpan.getSid()));
                    params.put("ssid", String.valueOf(airTicketSpan.getSubSid()));
                    params.put("prod_id", "0");
                    params.put("air_tikt_src", "1");
                    CoreManager.getStatisticCore().sendEvent("10704", "0002", params);
                    // Joins with the foreground activity rather than the adapter's context,
                    // because the constructor kept only the application context.
                    CoreFactory.getCore(IPluginChannelCore.class).joinChannel(currentActivity, airTicketSpan.getSid(),
                            airTicketSpan.getSubSid());
                }
            }
        };
    }

    /**
     * Each received (left) type is even and its sent (right) counterpart is the next odd number.
     * getMessageViewType adds one for the sender, and bindAvatar and getDirection tell the side
     * apart, so new pairs must keep this spacing and getViewTypeCount must grow with them.
     */
    @IntDef({ViewType.LEFT_TEXT, ViewType.RIGHT_TEXT, ViewType.LEFT_IMAGE, ViewType.RIGHT_IMAGE
            , ViewType.LEFT_VOICE, ViewType.RIGHT_VOICE, ViewType.LEFT_USER_DEFINE_TYPE, ViewType.RIGHT_USER_DEFINE_TYPE})
    public @interface ViewType {
        int LEFT_TEXT = 0, RIGHT_TEXT = 1, LEFT_IMAGE = 2, RIGHT_IMAGE = 3, LEFT_VOICE = 4, RIGHT_VOICE = 5
        , LEFT_USER_DEFINE_TYPE = 6, RIGHT_USER_DEFINE_TYPE = 7;
    }

    /**
     * The side a click came from, passed to the delegate; getDirection maps each view type to one
     * of these two values.
     */
    @IntDef({MsgType.LEFT_MESSAGE, MsgType.RIGHT_MESSAGE})
    public @interface MsgType {
        int LEFT_MESSAGE = 0, RIGHT_MESSAGE = 1;
    }

    /**
     * Example: an Image sent by the current user starts at LEFT_IMAGE (2) and becomes 3,
     * RIGHT_IMAGE, once HMR.isMe matches the sender. Null messages and unknown content kinds both
     * fall back to the text pair.
     */
    @ViewType
    private static int getMessageViewType(Message message) {
        if (message == null) {
            return ViewType.LEFT_TEXT;
        }
        int nBaseType;
        final Content content = message.getContent();
        if (content instanceof Text) {
            nBaseType = ViewType.LEFT_TEXT; // LEFT_TEXT and RIGHT_TEXT
        } else if (content instanceof Image) {
            nBaseType = ViewType.LEFT_IMAGE; // LEFT_IMAGE and RIGHT_IMAGE
        } else if (content instanceof Audio) {
            nBaseType = ViewType.LEFT_VOICE; //LEFT_VOICE and RIGHT_VOICE
        } else if (content instanceof CustomChatContent) {
            nBaseType = ViewType.LEFT_USER_DEFINE_TYPE; //LEFT_USER_DEFINE_TYPE and RIGHT_USER_DEFINE_TYPE
        } else {
            nBaseType = ViewType.LEFT_TEXT; // default
        }
        if (HMR.isMe(message.getSender())) {
            ++nBaseType;
        }
        return nBaseType;
    }

    /**
     * Receives clicks and message state changes from the adapter.
     */
    public interface ChatMsgAdapterDelegate {
        /**
         * Every callback hands over the message the clicked row currently shows, and click
         * callbacks also pass the side of the row.
         */
        void onAvatarClick(Message message, @MsgType int msgType);

        void onResendClick(Message message);

        void onImageClick(Message message, @MsgType int msgType);

        void onItemLongClick(Message message, View view, @MsgType int msgType);

        /**
         * Called from a holder's state listener before that holder redraws the row.
         */
        void onMessageStateChanged(Message message);
    }

    public void setDelegate(ChatMsgAdapterDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Same as getMessage: negative positions give null and other positions go straight to the
        // list.
        return getMessage(position);
    }

    /**
     * A negative position gives null, which is how getView passes "no previous message" for row 0.
     */
    public Message getMessage(int position) {
        if (position >= 0) {
            return messages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes whenever messages are prepended or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ViewType values (0 to 7), because the list view keeps one
        // recycle pool per type.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list resolve to a null message, which maps to LEFT_TEXT.
        return getMessageViewType(getMessageAt(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when nothing is offered for recycling. A recycled row keeps the
        // layout of its type, and the list view offers only rows of the matching type, so reusing
        // its holder is valid.
        Message message = getMessageAt(position);
        ViewHolder holder = null;
        if (view == null) {
            int viewType = getMessageViewType(message);
            view = ViewHolder.createView(viewType, inflater, delegate);
        } else {
            holder = ViewHolder.getHolder(view);
            // Unhooks the state listener of the message the recycled row showed before, and clears
            // its image tag and any voice playback, before the new message is bound.
            holder.reset();
        }
        if (holder == null) {
            holder = ViewHolder.getHolder(view);
        }

        // The message one above is passed so the holder can decide whether to show a timestamp
        // header; for position 0 it is null.
        holder.bind(position, message, getMessage(position - 1));
        // Every holder handed out is recorded once so that clear() can reset it.
        if (!viewHolders.contains(holder)) {
            viewHolders.add(holder);
        }
        return view;
    }

    public void setSelfAvatarUrl(String url) {
        selfAvatarUrl = url;
        notifyDataSetChanged();
    }

    public void setPeerAvatarUrl(String peerAvatarUrl) {
        MessagesAdapter.peerAvatarUrl = peerAvatarUrl;
        notifyDataSetChanged();
    }

    public void clear() {
        // Resetting first detaches each holder's state listener, so no callback can redraw a row
        // after the messages are gone.
        for (ViewHolder vh : viewHolders) {
            vh.reset();
        }
        viewHolders.clear();
        messages.clear();
        notifyDataSetChanged();
        LogUtil.info(TAG, "clear mMessages: " + messages);
    }

    public void prependMessages(List<Message> msgList) {
        // The whole batch goes in front of the existing messages in its given order, for example
        // older history loaded on scroll up.
        messages.addAll(0, msgList);
        notifyDataSetChanged();
    }

    public void addOrUpdateMessage(Message message) {
        // Matching uses Message.equals. On a match the stored entry is replaced in place at its
        // first index, so an updated message keeps its row; otherwise it is appended as the
        // newest.
        if (messages.contains(message)) {
            int pos = messages.indexOf(message);
            messages.set(pos, message);
        } else {
            messages.add(message);
        }
        notifyDataSetChanged();
    }

    public void removeMessage(Message message) {
        // Removes only the first entry equal to the message; if none matches, the list is
        // unchanged but the view is still refreshed.
        messages.remove(message);
        notifyDataSetChanged();
    }

    public void clearMessages() {
        // Unlike clear(), leaves recorded holders and their state listeners attached.
        messages.clear();
        notifyDataSetChanged();
    }

    public List<Message> getMessages() {
        // Returns the live backing list, so callers that change it must call notifyDataSetChanged
        // themselves.
        return messages;
    }

    public Message getLastContentMessage() {
        Message lastMessage = null;
        int size = messages.size();
        if (size > 0) {
            // Scans from the newest message back and stops at the first one whose content is text,
            // image, audio or custom. It returns null when the list is empty or no message has one
            // of these kinds.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getContent() instanceof Text
                        || messages.get(i).getContent() instanceof Image
                        || messages.get(i).getContent() instanceof Audio
                        || messages.get(i).getContent() instanceof CustomChatContent
                        ) {
                    lastMessage = messages.get(i);
                    break;
                }
            }
            return lastMessage;
        }
        return null;
    }

    private Message getMessageAt(int position) {
        // Bounds-checked on both sides, unlike getMessage, so positions past the end give null
        // instead of throwing.
        if (position >= 0 && position < messages.size()) {
            return messages.get(position);
        }
        return null;
    }

    /**
     * Handles message state changes, such as progress of sending image.
     */
    private static class ViewHolder implements ChatService.StateListener, CIMChatRowVoicePlayerView.IRowVoicePlayerDelegate {
        /**
         * Every callback uses it without a null check except onUpdateMessageState, which tests it
         * first.
         */
        private final ChatMsgAdapterDelegate adapterDelegate;
        /**
         * The two custom-content types reuse the image row layouts, since custom messages are
         * drawn as a fixed picture in the image view.
         */
        private static SparseIntArray LAYOUT_BY_TYPE = new SparseIntArray() {{
            put(ViewType.LEFT_TEXT, R.layout.row_received_text);
            put(ViewType.RIGHT_TEXT, R.layout.row_sent_text);
            put(ViewType.LEFT_IMAGE, R.layout.row_image_received_text);
            put(ViewType.RIGHT_IMAGE, R.layout.row_image_sent_text);
            put(ViewType.LEFT_VOICE, R.layout.row_voice_received_text);
            put(ViewType.RIGHT_VOICE, R.layout.row_voice_sent_text);
            put(ViewType.LEFT_USER_DEFINE_TYPE, R.layout.row_image_received_text);
            put(ViewType.RIGHT_USER_DEFINE_TYPE, R.layout.row_image_sent_text);
        }};

        /**
         * Only the views of the inflated type are found, so for example richTextWrapper stays null
         * in image rows; methods that handle several types check for null before use.
         */
        private CircleImageView avatarView;
        private RichTextWrapper richTextWrapper;
        private CIMChatRowVoicePlayerView voicePlayerView;
        private ImageView imageView, statusView;
        private ProgressBar sendingProgress;
        private TextView timestampView;
        private View redDot;
        /**
         * The message currently bound, read at click time by every listener installed in
         * initViews, so a recycled row reports the message it now shows.
         */
        private Message message;
        private Message previousMessage;
        private int position;

        private ViewHolder(ChatMsgAdapterDelegate adapterDelegate) {
            this.adapterDelegate = adapterDelegate;
        }

        static View createView(@ViewType int viewType, LayoutInflater inflater, ChatMsgAdapterDelegate adapterDelegate) {
            ViewHolder holder = new ViewHolder(adapterDelegate);
            // Inflated without a parent; the holder is stored in the root view's tag so getHolder
            // can find it when the row is recycled.
            View view = inflater.inflate(LAYOUT_BY_TYPE.get(viewType), null);
            holder.initViews(view, viewType);
            holder.initRedDot(view, viewType);
            view.setTag(holder);
            return view;
        }

        static ViewHolder getHolder(View view) {
            return (ViewHolder) view.getTag();
        }

        void reset() {
            LogUtil.info(TAG, "reset");
            if (imageView != null) {
                // Clearing the tag removes the mark showLocalImage set, so bindImage will decide
                // again between a local preview and a remote load.
                imageView.setTag(null);
                imageView.setImageBitmap(null);
            }
            if (voicePlayerView != null) {
                voicePlayerView.stopIfPlaying();
            }
            // Runs on the message from the previous bind, before bind replaces the field.
            HMR.getService(ChatService.class).removeStateListener(message, this);
        }

        void bind(int position, Message message, Message previousMessage) {
            // A null message leaves the holder showing and listening to its previous message.
            if (message == null) {
                return;
            }
            if (this.message != null) {
                HMR.getService(ChatService.class).removeStateListener(this.message, this);
            }
            this.position = position;
            this.message = message;
            this.previousMessage = previousMessage;
            // From here on, changes to this message's state arrive in onUpdateMessageState and
            // redraw this row.
            HMR.getService(ChatService.class).addStateListener(message, this);
            try { // a failed view update is only logged
                // A null state tells updateViewStates to use the message's own current state.
                updateViewStates(message, null);
            } catch (Exception e) {
                LogUtil.error(TAG, "updateViewStates error:" + e.getMessage());
            }
        }

        /**
         * Hides all content views and rebinds the timestamp.
         */
        private void hideAllViews() {
            // Each content view is hidden first so a recycled row shows only the view of its new
            // content. The progress bar stays visible while the message is still Preparing, so an
            // ongoing upload does not flicker when the row is redrawn.
            if (richTextWrapper != null) {
                richTextWrapper.getTextView().setVisibility(View.GONE);
            }
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (voicePlayerView != null) {
                voicePlayerView.setVisibility(View.GONE);
            }
            if (sendingProgress != null && !(message.getState() instanceof Preparing)) {
                sendingProgress.setVisibility(View.GONE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            if (redDot != null) {
                redDot.setVisibility(View.GONE);
            }
            bindTimestamp(position, timestampView, message, previousMessage);
        }

        private void bindText(Text textContent) {
            if (richTextWrapper != null) {
                richTextWrapper.getTextView().setVisibility(View.VISIBLE);
                richTextWrapper.setText(textContent.getText());
            }
        }

        private void loadRemoteImage(Image imageContent) {
            // Asks the uploader for a 500 by 500 thumbnail of the original. If none comes back,
            // the image's thumbUrl is used when not empty, and the origin URL otherwise.
            String imageUrl = HMR.getService(UploadService.class).getUploader().
                    acquireThumbImageUrl(imageContent.originUrl, 500, 500);
            if (imageUrl == null) {
                if (!TextUtil.isEmpty(imageContent.thumbUrl)) {
                    imageUrl = imageContent.thumbUrl;
                } else {
                    imageUrl = imageContent.originUrl;
                }
            }
            // The display size is computed against half the screen width. It is also set as the
            // view's minimum size, so the row takes its final space before the download finishes.
            int[] scaledSize = HummerUtils.computeScaledSize(imageContent, HummerUtils.getScreenSize(AppContextHolder.getInstance().getAppContext()).x / 2);
            imageView.setMinimumWidth(scaledSize[0]);
            imageView.setMinimumHeight(scaledSize[1]);
            ImageManager.getInstance().loadImage(imageUrl, imageView, new ImageConfig(scaledSize[0], scaledSize[1]),
                    R.drawable.default_live_drawable);
        }

        private void showLocalImage(Image imageContent, boolean isSent) {
            String imageUrl = imageContent.originUrl;
            // originUrl is a file path here; bindImage calls this only when it does not look like
            // a web URL.
            Bitmap bitmapSent = BitmapFactory.decodeFile((new File(imageUrl)).getPath());
            if (bitmapSent == null) { // deleted or not a picture: nothing to preview
                return;
            }
            int[] scaledSize = HummerUtils.computeScaledSize(imageContent, HummerUtils.getScreenSize(AppContextHolder.getInstance().getAppContext()).x / 2);
            // Decoded at full size and then scaled to the same size loadRemoteImage uses, so a
            // local preview and a later remote image take the same space.
            bitmapSent = Bitmap.createScaledBitmap(bitmapSent, scaledSize[0], scaledSize[1], false);
            imageView.setImageBitmap(bitmapSent);
            imageView.setTag(imageUrl); // marks that a local image is shown
            if (isSent) {
                // ImageView.setAlpha(int) uses a 0 to 255 scale, so 50 draws the preview mostly
                // transparent while it is sending; Failed and Archived set it back to 255.
                imageView.setAlpha(50);
            }
        }

        private void bindImage(Image imageContent, Message.State state) {
            imageView.setVisibility(View.VISIBLE);
            // Only scalar progress updates the bar. Example: a value of 0.42 is shown as 42. Other
            // kinds of progress leave the bar and the image as they were.
            if (state instanceof Preparing) {
                Preparing.Progress progress = ((Preparing) state).getProgress();
                if (progress instanceof Preparing.ScalarProgress) {
                    sendingProgress.setVisibility(View.VISIBLE);
                    float percent = ((Preparing.ScalarProgress) progress).value;
                    sendingProgress.setProgress((int) (percent * 100));
                    // The tag is null only until showLocalImage succeeds, so the file is decoded
                    // once per binding rather than on every progress update.
                    if (imageView.getTag() == null) { // no local preview shown yet
                        String imgUrlOrPath = imageContent.originUrl;
                        if (!Patterns.WEB_URL.matcher(imgUrlOrPath).matches() && !URLUtil.isValidUrl(imgUrlOrPath)) {
                            showLocalImage(imageContent, true);
                        }
                    }
                }
            } else if (state instanceof Failed) {
                String imgUrlOrPath = imageContent.originUrl;
                imageView.setAlpha(255);
                // A failed message can hold a web URL or a local path; a URL is loaded remotely,
                // and anything else is decoded from disk as a plain preview.
                if (Patterns.WEB_URL.matcher(imgUrlOrPath).matches() || URLUtil.isValidUrl(imgUrlOrPath)) {
                    loadRemoteImage(imageContent);
                } else {
                    showLocalImage(imageContent, false);
                }
            } else if (state instanceof Archived) {
                imageView.setAlpha(255);
                // With no local preview, as for received or history images, the remote image is
                // loaded. If the preview from sending is still shown, it is kept and the progress
                // bar is completed and hidden.
                if (imageView.getTag() == null) { // no local preview shown
                    loadRemoteImage(imageContent);
                } else {
                    sendingProgress.setProgress(100);
                    sendingProgress.setVisibility(View.GONE);
                }
            }
        }

        private void bindAvatar(@ViewType int viewType) {
            if (avatarView == null || message == null) {
                return;
            }
            // Even types are the peer's rows: the avatar is clickable and shows the peer URL. Odd
            // types are the user's own rows: the click listener is removed and the self URL is
            // shown.
            if (viewType % 2 == 0) {
                avatarView.setClickable(true);
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapterDelegate.onAvatarClick(message, getDirection(viewType));
                    }
                });
                ImageManager.getInstance().loadImage(peerAvatarUrl, avatarView, ImageConfig.defaultConfig(),
                        R.drawable.default_portrait_circle);
            } else {
                avatarView.setClickable(false);
                avatarView.setOnClickListener(null);
                ImageManager.getInstance().loadImage(selfAvatarUrl, avatarView, ImageConfig.defaultConfig(),
                        R.drawable.default_portrait_circle);
            }
        }

        private void updateViewStates(Message message, Message.State state) {
            hideAllViews();
            // The view type is computed again from the message, because the holder keeps only the
            // views of its type and not the type itself.
            bindAvatar(MessagesAdapter.getMessageViewType(message));
            Content content = message.getContent();
            if (content instanceof Text) {
                bindText((Text) content);
            } else if (content instanceof Image) {
                // A state passed in from a listener callback wins over the message's stored state,
                // so the image matches the update that triggered the redraw.
                Message.State finalState = state == null ? message.getState() : state;
                bindImage((Image) content, finalState);
            } else if (content instanceof Audio) {
                voicePlayerView.setVisibility(View.VISIBLE);
                voicePlayerView.setDelegate(this);
                // bind reports whether this voice message was played already; the red dot, which
                // exists only in received voice rows, marks it as unplayed.
                boolean played = voicePlayerView.bind(message, getMessageViewType(message));
                if (redDot != null) {
                    redDot.setVisibility(played ? View.GONE : View.VISIBLE);
                }
            } else if (content instanceof CustomChatContent) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.customer_msg);
            }
            // The status icon is visible only for failed messages, and a click on it asks the
            // delegate to resend.
            if (message.getState() instanceof Failed) {
                statusView.setVisibility(View.VISIBLE);
            }
        }

        private void initViews(View view, @ViewType int viewType) {
            timestampView = view.findViewById(R.id.timestamp);
            // Chooses the content view to look up from the layout that createView inflated for
            // this view type; views of other types stay null.
            switch (viewType) {
                case ViewType.LEFT_TEXT:
                case ViewType.RIGHT_TEXT:
                    richTextWrapper = new RichTextWrapper((TextView) view.findViewById(R.id.tv_chatcontent));
                    break;
                case ViewType.LEFT_IMAGE:
                case ViewType.RIGHT_IMAGE:
                    imageView = view.findViewById(R.id.tv_image_view);
                    break;
                case ViewType.LEFT_VOICE:
                case ViewType.RIGHT_VOICE:
                    voicePlayerView = view.findViewById(R.id.tv_voice_view);
                    break;
                case ViewType.LEFT_USER_DEFINE_TYPE:
                case ViewType.RIGHT_USER_DEFINE_TYPE:
                    imageView = view.findViewById(R.id.tv_image_view);
                    break;
            }
            avatarView = view.findViewById(R.id.iv_userhead);
            bindAvatar(viewType);
            statusView = view.findViewById(R.id.msg_status);
            sendingProgress = view.findViewById(R.id.pb_sending);
            // The timestamp view is used without a null check, so every row layout must contain
            // R.id.timestamp.
            timestampView.setTextColor(Color.LTGRAY);

            if (statusView != null) {
                statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapterDelegate.onResendClick(message);
                    }
                });
            }
            if (richTextWrapper != null && avatarView != null) {
                richTextWrapper.getTextView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                richTextWrapper.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The avatar view, not the pressed view, is passed to the delegate as the
                        // anchor view, for text, image and voice rows alike.
                        adapterDelegate.onItemLongClick(message, avatarView, getDirection(viewType));
                        return true;
                    }
                });
            }
            if (imageView != null && avatarView != null) {
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        adapterDelegate.onItemLongClick(message, avatarView, getDirection(viewType));
                        return true;
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapterDelegate.onImageClick(message, getDirection(viewType));
                    }
                });
            }
            if (voicePlayerView != null && avatarView != null) {
                voicePlayerView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        adapterDelegate.onItemLongClick(message, avatarView, getDirection(viewType));
                        return true;
                    }
                });
            }
        }

        private void updateVoiceState(Message message) {
            // Redraws only the timestamp, the voice view and the failure markers, without
            // rebinding the avatar. A null content stops after everything has been hidden.
            hideAllViews();
            Content content = message.getContent();
            if (content == null) {
                return;
            }
            if (content instanceof Audio) {
                voicePlayerView.setVisibility(View.VISIBLE);
                boolean played = voicePlayerView.bind(message, getMessageViewType(message));
                voicePlayerView.setDelegate(this);
                if (redDot != null) {
                    redDot.setVisibility(played ? View.GONE : View.VISIBLE);
                }
            }
            // A failed voice message shows the resend icon and never the unplayed red dot.
            if (message.getState() instanceof Failed) {
                statusView.setVisibility(View.VISIBLE);
                if (redDot != null) {
                    redDot.setVisibility(View.GONE);
                }
            }
        }

        private void initRedDot(View view, @ViewType int viewType) {
            // Only received voice rows look up a red dot; in every other row it stays null and all
            // its uses check for that.
            if (viewType == ViewType.LEFT_VOICE) {
                redDot = view.findViewById(R.id.red_dot);
            }
        }

        private void bindTimestamp(int position, TextView timestampView, Message message, Message preMessage) {
            if (message == null) {
                timestampView.setVisibility(View.GONE);
                return;
            }
            // With a previous message, the gap between the two messages decides the header. Row 0
            // has none and passes -300, which is not 0, so its header shows. A later row with no
            // previous message passes 0, which hides the header.
            if (position - 1 >= 0 && (preMessage != null)) {
                formatTimestamp(timestampView, message.getTimestamp(), preMessage.getTimestamp());
            } else {
                if (position == 0) {
                    formatTimestamp(timestampView, message.getTimestamp(), -300L);
                } else {
                    formatTimestamp(timestampView, message.getTimestamp(), 0L);
                }
            }
        }

        private void formatTimestamp(TextView timestampView, long current, long previous) {
            final long FIVE_MINUTES = 5 * 60 * 1000;
            // Shown only when previous is non-zero and the gap in whole seconds exceeds 300.
            // Example: 301000 ms apart gives 301 and shows the header, while exactly 300000 ms
            // gives 300 and hides it.
            setViewVisible(timestampView, previous != 0 && ((int) ((current - previous) / 1000)) > FIVE_MINUTES / 1000);
            String timestampString = TimeUtil.formatTime(current, "mon月day日 hour:min");
            // For a message from the same day as now, the first seven characters of the formatted
            // text are dropped, so only the part after them is shown.
            if (TimeUtil.isSameDay(current, System.currentTimeMillis())) {
                timestampView.setText(timestampString.substring(7));
            } else {
                timestampView.setText(timestampString);
            }
        }

        private void setViewVisible(View view, boolean visible) {
            if (view == null) {
                return;
            }
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Any type not listed as a right type, including values outside ViewType, is reported as a
         * left message.
         */
        private int getDirection(@ViewType int viewType) {
            int direction = MsgType.LEFT_MESSAGE;
            switch (viewType) {
                case ViewType.RIGHT_TEXT:
                case ViewType.RIGHT_IMAGE:
                case ViewType.RIGHT_VOICE:
                case ViewType.RIGHT_USER_DEFINE_TYPE:
                    direction = MsgType.RIGHT_MESSAGE;
                    break;
            }
            return direction;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Removes the listener if the holder is collected while still registered for a
            // message.
            if (message != null) {
                HMR.getService(ChatService.class).removeStateListener(message, this);
            }
        }

        @Override
        public void onUpdateMessageState(@NonNull Message msg, @NonNull Message.State state) {
            // The delegate is told first; the row is then redrawn with the state that arrived
            // rather than the one stored on the message.
            LogUtil.info(TAG, "onUpdateMessageState, uuid: " + msg.getUuid() + ", 状态：" + state.toString());
            if (adapterDelegate != null) {
                adapterDelegate.onMessageStateChanged(msg);
            }
            updateViewStates(msg, state);
        }

        @Override
        public void onVoiceClicked(Message message) {
            // Called by the voice player when its row is tapped, so the red dot and the voice view
            // are refreshed after playback starts.
            updateVoiceState(message);
        }
    }
}
