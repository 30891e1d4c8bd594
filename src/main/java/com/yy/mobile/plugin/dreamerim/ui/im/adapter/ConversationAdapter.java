/*
 * Backs a list view of IM conversations, one row per Chat. setChats replaces the whole list and
 * refreshes it. getView inflates or reuses a row and its ViewHolder, then bindRow fills in title,
 * avatar, last-message summary, relative time and unread badge. Official sessions take their title
 * and icon from a system text message. User chats read the profile cache and, on a miss, request
 * the profile asynchronously and refresh the list when it arrives. Those subscriptions pile up in
 * disposables until disposeAll cancels them.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.User;
import com.yy.common.Image.ImageConfig;
import com.yy.common.Image.ImageManager;
import com.yy.core.profile.IProfileCore;
import com.yy.core.user.bean.ZyUserInfo;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent;
import com.yy.mobile.plugin.dreamerim.ui.im.utils.StringUtils;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.wrap.RichTextWrapper;
import com.yy.mobile.ui.utils.DimensUtils;
import com.yymobile.core.CoreManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {
    private static final String ADAPTER_TAG = "ConversationAdapter";


    /**
     * rx task
     */
    private List<Disposable> disposables = new ArrayList<>();


    private Activity activity;
    /**
     * all the conversations
     */
    private List<Chat> chats = new ArrayList<>();

    public ConversationAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the caller's items into the adapter's own list, so later changes to the passed list
     * do not reach the rows; a null argument makes addAll throw after the old list was already
     * cleared.
     */
    public void setChats(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();
    }

    private Chat getChat(int position) {
        return chats.get(position);
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setChats calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationAdapter.ViewHolder holder = null;
        View view = convertView;

        // A new row stores its holder as the view tag. A recycled row takes the holder back from
        // the tag instead of looking up its views again.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_func_entry, parent, false);
            holder = new ConversationAdapter.ViewHolder();

            holder.avatarView = view.findViewById(R.id.contact_avatar);
            holder.titleView = view.findViewById(R.id.tv_title);
            holder.subTitleView = new RichTextWrapper(view.findViewById(R.id.tv_sub_title), false);
            holder.subTitleView.getTextView().setSingleLine(true);
            holder.timeView = view.findViewById(R.id.tv_time);
            holder.unreadView = view.findViewById(R.id.tv_unread);
            // bindRow sets visibility again for every row, so this first value is always
            // overwritten.
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.superLikeView = view.findViewById(R.id.iv_super_like);
            holder.officialTagView = view.findViewById(R.id.tv_official_msg_tag);
            view.setTag(holder);
        } else {
            holder = (ConversationAdapter.ViewHolder) view.getTag();
        }

        Chat chat = getChat(position);
        bindRow(chat, holder);
        return view;
    }


    private void bindRow(Chat chat, ConversationAdapter.ViewHolder holder) {
        if (chat == null || holder == null)
            return;

        // Chats without a latest message show an empty summary and time rather than stale text
        // left from a recycled row.
        String summary = "";
        String timeStamp = "";

        if (chat.getLatestMsg() != null) {
            summary = StringUtils.getMessageSummary(chat.getLatestMsg());
            timeStamp = StringUtils.formatRelativeTime(chat.getTimestamp());
        }

        // The summary is cut with a trailing ellipsis to fit 230 dp, measured with the sub-title's
        // own paint.
        String subTitle = TextUtils.ellipsize(summary, holder.subTitleView.getTextView().getPaint(), DimensUtils.dpToPx(activity, 230.0F), TextUtils.TruncateAt.END).toString();

        holder.subTitleView.setText(subTitle);
        holder.timeView.setText(timeStamp);

        // Badge text: 7 unread shows "7" and 100 shows "99+". Zero or less hides the badge with
        // INVISIBLE, so the row keeps its space.
        if (chat.getUnreadNum() > 0) {
            String unreadText = "" + chat.getUnreadNum();
            if (chat.getUnreadNum() > 99) {
                unreadText = "99+";
            }
            holder.unreadView.setText(unreadText);
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.INVISIBLE);
        }

        // Targets that are neither AppSession nor User leave the title and avatar as this recycled
        // row last showed them.
        if (chat.getTarget() instanceof AppSession) {
            holder.superLikeView.setVisibility(View.GONE);
            holder.officialTagView.setVisibility(View.VISIBLE);

            //系统消息和活动通知按会话id区分
            if (chat != null && chat.getLatestMsg() != null && chat.getLatestMsg().getContent() != null) {
                Content msg = chat.getLatestMsg().getContent();
                if (msg instanceof SysTextChatContent) {
                    SysTextChatContent sysMsg = (SysTextChatContent) msg;
                    holder.titleView.setText(sysMsg.getTitle());
                    // Only session ids 1234567 and 10000 load an icon, each with its own fallback
                    // drawable. Other sessions, or content that is not SysTextChatContent, keep
                    // the previous avatar.
                    if (chat.getTarget().getId() == 1234567L) {
                        ImageManager.getInstance().loadImage(sysMsg.getOfficialIcon(), holder.avatarView, ImageConfig.defaultConfig(),
                                R.drawable.ic_sys_msg);
                    } else if (chat.getTarget().getId() == 10000L) {
                        ImageManager.getInstance().loadImage(sysMsg.getOfficialIcon(), holder.avatarView, ImageConfig.defaultConfig(),
                                R.drawable.icon_official_act_msg);
                    }
                }
            }
        } else if (chat.getTarget() instanceof User) {
            holder.officialTagView.setVisibility(View.GONE);
            // A cache hit binds at once. A miss shows a blank title and the default portrait and
            // starts a fetch.
            ZyUserInfo userInfo = CoreManager.getCore(IProfileCore.class).getCachedUserInfo(chat.getTarget().getId());
            if (userInfo != null) {
                holder.titleView.setText(userInfo.nick);
                ImageManager.getInstance().loadImage(userInfo.avatar, holder.avatarView, ImageConfig.defaultConfig(),
                        R.drawable.default_portrait);
            } else {
                holder.titleView.setText("");
                holder.avatarView.setImageResource(R.drawable.default_portrait);
                /**
                 * load it
                 */
                loadUserInfo(chat.getTarget().getId());
            }
        }
    }

    private void loadUserInfo(long userId) {

        // Results are observed on the main thread so notifyDataSetChanged runs on the UI thread;
        // the subscription is kept so disposeAll can cancel it.
        addDisposable(CoreManager.getCore(IProfileCore.class).requestUserInfo(userId).observeOn(AndroidSchedulers.mainThread()).
                subscribe(info -> handleUserInfo(info),
                        throwable -> handleError(throwable)));
    }


    private void handleUserInfo(ZyUserInfo userInfo) throws Exception {
        // The fetched info itself is not used; the refresh reruns bindRow, which reads
        // getCachedUserInfo again.
        notifyDataSetChanged();
    }

    /**
     * Errors are ignored, so a failed fetch leaves the row with a blank title and the default
     * portrait.
     */
    private void handleError(Throwable throwable) throws Exception {

    }

    protected void addDisposable(Disposable disposable) {
        if (disposables != null) {
            disposables.add(disposable);
        }
    }

    /**
     * Cancels every recorded subscription and empties the list. The adapter stays usable, and
     * later binds can add new subscriptions.
     */
    public void disposeAll() {
        if (disposables != null) {
            for (Disposable disposable : disposables) {
                disposable.dispose();
            }
            disposables.clear();
        }
    }

    private static class ViewHolder {
        ImageView avatarView;
        TextView titleView;
        RichTextWrapper subTitleView;
        TextView timeView;
        TextView unreadView;
        ImageView superLikeView;
        TextView officialTagView;

    }

}
