// Stand-in for the host's emoticon panel: a tap inserts the emoticon's code into the edit text, the last key deletes.
package com.yy.peiwan.widget.emotion;

import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.mobile.richtext.EmoticonFilter;

import java.util.List;

public class EmoticonsView extends GridView {

    public interface IEmoticonsMessageListener {
        void onMessage(String message);
    }

    private static final String DELETE_KEY = "\u232b";

    private final List<String> codes = EmoticonFilter.codes();

    public EmoticonsView(Context context, LinearLayout container, final IEmoticonsMessageListener listener,
                         final EditText editText) {
        super(context);
        setNumColumns(7);
        setGravity(Gravity.CENTER);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return codes.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position < codes.size() ? codes.get(position) : DELETE_KEY;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView key = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                key.setGravity(Gravity.CENTER);
                key.setTextSize(24);
                key.setPadding(0, 16, 0, 16);
                key.setText(position < codes.size() ? EmoticonFilter.glyph(codes.get(position)) : DELETE_KEY);
                return key;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            Editable text = editText.getText();
            int cursor = Math.max(editText.getSelectionStart(), 0);
            if (position < codes.size()) {
                String code = codes.get(position);
                text.insert(cursor, code);
                if (listener != null) {
                    listener.onMessage(code);
                }
            } else if (cursor > 0) {
                int length = 1;
                for (String code : codes) {
                    if (cursor >= code.length() && text.subSequence(cursor - code.length(), cursor).toString().equals(code)) {
                        length = code.length();
                    }
                }
                text.delete(cursor - length, cursor);
            }
        });
        container.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
