/*
 * Shows a grid of extra chat actions, each cell an inflated icon, label and lock badge built from
 * a ChatMenuItemModel. The grid keeps one list of models that its adapter reads directly.
 * initAdapter must run before setItems, which refills that list in place and asks the adapter to
 * redraw. A tapped cell passes its model's itemId and view to the listener stored on that model,
 * and does nothing if none is set.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.ui.utils.DimenUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatExtendMenu extends GridView {
    protected Context context;
    private ExtendItemAdapter adapter;

    /**
     * Handed to the adapter in initAdapter, so it must be changed in place (clear, addAll) and
     * never reassigned, or the adapter keeps showing the old list.
     */
    private List<ChatMenuItemModel> items = new ArrayList<>();

    public ChatExtendMenu(Context context) {
        super(context);
        init(context, null);
    }

    public ChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // With no attrs, as from the one-argument constructor, the column count falls back to 4.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.im_ChatExtendMenu);
        int numColumns = a.getInt(R.styleable.im_ChatExtendMenu_im_numColumns, 4);
        a.recycle();

        setNumColumns(numColumns);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER_VERTICAL);
        setVerticalSpacing(DimenUtils.dip2px(context, 8));
    }

    public void initAdapter() {
        adapter = new ExtendItemAdapter(context, items);
        setAdapter(adapter);
    }

    /**
     * Copies the caller's models into the shared list, so later edits to the caller's list are not
     * seen; an empty list empties the grid. Throws if initAdapter has not yet made the adapter.
     */
    public void setItems(List<ChatMenuItemModel> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public interface ChatExtendMenuItemClickListener {
        void onItemClick(int itemId, View view);
    }

    public class ChatMenuItem extends LinearLayout {

        private ImageView image;
        private ImageView lock;
        private TextView text;

        public ChatMenuItem(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            LayoutInflater.from(context).inflate(R.layout.cim_chat_menu_item, this);

            image = (ImageView) findViewById(R.id.image);
            lock = (ImageView) findViewById(R.id.lock);
            text = (TextView) findViewById(R.id.text);
        }

        public void setImage(int res) {
            image.setBackgroundResource(res);
        }

        public void setText(int res) {
            text.setText(res);
        }

        public void setText(String text) {
            this.text.setText(text);
        }

        /**
         * GONE rather than INVISIBLE, so an unlocked cell's badge takes no layout space.
         */
        public void setLockVisible(boolean visible) {
            if (visible) {
                lock.setVisibility(VISIBLE);
            } else {
                lock.setVisibility(GONE);
            }

        }
    }

    public class ExtendItemAdapter extends ArrayAdapter<ChatMenuItemModel> {

        private Context context;

        @SuppressLint("ResourceType")
        ExtendItemAdapter(Context context, List<ChatMenuItemModel> items) {
            super(context, 1, items);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The grid may pass back an old cell, so every field, the click handler included, is
            // rebound for each position.
            if (convertView == null) {
                convertView = new ChatMenuItem(context);
            }

            final ChatMenuItem menu = (ChatMenuItem) convertView;
            final ChatMenuItemModel model = getItem(position);
            // A null model leaves a reused cell showing its previous content.
            if (model != null) {
                menu.setImage(model.imageRes);
                menu.setText(model.text);
                menu.setLockVisible(model.locked);

                menu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so one attached after binding still
                        // fires.
                        if (model.clickListener != null) {
                            model.clickListener.onItemClick(model.itemId, v);
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
