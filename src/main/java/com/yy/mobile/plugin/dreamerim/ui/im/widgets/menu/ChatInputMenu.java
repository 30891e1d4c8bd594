/*
 * Hosts the chat input bar and two collapsible panels below it, an extension grid and an emoticon
 * panel, both revealed by animating the height of extendMenuContainer. initPrimaryMenu inflates
 * the bar once, binds its callbacks and creates the grid's adapter, so it must run before
 * setExtendMenuItems, initEmoticons or any toggle. Bar events flow through
 * bindPrimaryMenuListener: the emoji and more buttons toggle their panel, an input-mode change
 * collapses it, a tap on the text field hides everything at once, and text, send and speak-touch
 * events go to the ChatInputMenuListener if one is set.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.RichTextManager;
import com.yy.mobile.ui.utils.DimenUtils;
import com.yy.peiwan.widget.emotion.EmoticonsView;

import java.util.ArrayList;
import java.util.List;

public class ChatInputMenu extends LinearLayout {
    private FrameLayout primaryMenuContainer;
    protected FrameLayout extendMenuContainer;
    protected ChatPrimaryMenuBase primaryMenu;
    protected ChatExtendMenu extendMenu;
    protected LinearLayout emoticonMenuContainer;

    protected LayoutInflater inflater;

    /**
     * Set only at the end of initPrimaryMenu; later calls return early and add no second bar.
     */
    private boolean initialized;// 初始化标志
    private ChatInputMenuListener listener;
    /**
     * Bound to the thread that builds the view, so the delayed panel openings run on that same
     * thread.
     */
    private Handler handler = new Handler();

    public interface ChatInputMenuListener {
        void onMenuClosed();

        void onMenuShown();

        void onTextChanged(CharSequence s, int start, int before, int count);

        void onSendMessage(String msg);

        boolean onPrimaryMenuTouch(View v, MotionEvent event);
    }

    public ChatInputMenu(Context context) {
        super(context);
        initViews(context);
    }

    public ChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cim_widget_chat_input_menu, this);

        primaryMenuContainer = (FrameLayout) findViewById(R.id.primary_menu_container);
        extendMenuContainer = (FrameLayout) findViewById(R.id.extend_menu_container);
        extendMenu = (ChatExtendMenu) findViewById(R.id.extend_menu);
        emoticonMenuContainer = (LinearLayout) findViewById(R.id.emojicon_menu_container);
    }

    /**
     * 初始化
     */
    @SuppressLint("InflateParams")
    public void initPrimaryMenu(boolean isAnchor) {
        // On repeat calls isAnchor is ignored.
        if (initialized) {
            return;
        }

        // Inflated without a parent so it can be added to primaryMenuContainer below; the layout's
        // root must be a ChatPrimaryMenu or the cast throws.
        if (primaryMenu == null) {
            primaryMenu = (ChatPrimaryMenu) inflater.inflate(R.layout.cim_layout_chat_primary_menu, null);
        }
        primaryMenu.setLayoutWithTextOnlyMode(isAnchor);
        primaryMenu.setFeatures(new ArrayList<RichTextManager.Feature>() {
            {
                add(RichTextManager.Feature.EMOTICON);
            }
        });
        primaryMenuContainer.addView(primaryMenu);
        bindPrimaryMenuListener();
        // The grid adapter is created here, so setExtendMenuItems only works after this call.
        extendMenu.initAdapter();

        initialized = true;
    }

    /**
     * Writes the one listener into every given model, changing the caller's objects, then copies
     * them into the grid; a null list throws.
     */
    public void setExtendMenuItems(List<ChatMenuItemModel> items, ChatExtendMenu.ChatExtendMenuItemClickListener listener) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).clickListener = listener;
        }

        extendMenu.setItems(items);
    }

    /**
     * Builds the emoticon panel into emoticonMenuContainer and ties it to the bar's edit text, so
     * primaryMenu must exist first. The message callback does nothing.
     */
    public void initEmoticons() {
        new EmoticonsView(getContext(), emoticonMenuContainer, new EmoticonsView.IEmoticonsMessageListener() {
            @Override
            public void onMessage(String message) {
            }
        }, primaryMenu.getEditText());
    }

    protected void bindPrimaryMenuListener() {
        primaryMenu.setChatPrimaryMenuListener(new ChatPrimaryMenuBase.ChatPrimaryMenuListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void onSendMessage(String msg) {
                if (listener != null) {
                    listener.onSendMessage(msg);
                }
            }

            @Override
            public void onInputModeChanged() {
                collapseMenu();
            }

            @Override
            public void onEmojiClicked() {
                toggleEmoticonMenu();
            }

            @Override
            public void onMoreClicked() {
                toggleExtendMenu();
            }

            // Closes both panels at once without animation, reporting the menu closed first.
            @Override
            public void onEditTextClicked() {
                if (listener != null) {
                    listener.onMenuClosed();
                }
                hideAllMenus();
            }

            @Override
            public boolean onSpeakTouch(View v, MotionEvent event) {
                // Returns false when no listener is set, leaving the touch unhandled.
                if (listener != null) {
                    return listener.onPrimaryMenuTouch(v, event);
                }
                return false;
            }

        });
    }

    /**
     * Opens the emoticon panel if hidden, else closes whichever panel the shared container holds.
     * Opening hides the keyboard, then after 50 ms grows the container to 200 dp over 300 ms. The
     * start is the extension grid's height if that grid was showing, so a switch resizes from the
     * current size: with the grid open, the container grows from the grid's pixel height to 200 dp
     * instead of from 0.
     */
    private void toggleEmoticonMenu() {
        if (emoticonMenuContainer.getVisibility() == GONE) {
            resetPrimaryMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int initHeight = extendMenu.getVisibility() == View.VISIBLE ? extendMenu.getHeight() : 0;
                    extendMenuContainer.setVisibility(View.VISIBLE);
                    emoticonMenuContainer.setVisibility(VISIBLE);
                    // initHeight was read above before this hide; reversing the order would lose
                    // the grid's starting size.
                    extendMenu.setVisibility(View.GONE);


                    ValueAnimator valueAnimator = ValueAnimator.ofInt(initHeight, DimenUtils.dip2px(getContext(), 200));
                    valueAnimator.setTarget(extendMenuContainer);
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The cast requires the container's layout params to be LinearLayout
                            // ones; each frame writes the animated pixel height into them.
                            LayoutParams params = (LayoutParams) extendMenuContainer.getLayoutParams();
                            params.height = (Integer) animation.getAnimatedValue();
                            extendMenuContainer.setLayoutParams(params);
                            extendMenuContainer.requestLayout();
                        }
                    });
                    valueAnimator.start();

                    // Fires as the opening animation starts, not when it ends.
                    if (listener != null) {
                        listener.onMenuShown();
                    }
                }
            }, 50);
        } else {
            // Closing shrinks from the container's present height, which may be mid-animation,
            // down to 0; the panels are hidden only at the end.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(extendMenuContainer.getHeight(), 0);
            valueAnimator.setTarget(extendMenuContainer);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LayoutParams params = (LayoutParams) extendMenuContainer.getLayoutParams();
                    params.height = (Integer) animation.getAnimatedValue();
                    extendMenuContainer.setLayoutParams(params);
                    extendMenuContainer.requestLayout();

                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding all three means the next toggle of either panel sees GONE and opens.
                    extendMenu.setVisibility(GONE);
                    emoticonMenuContainer.setVisibility(GONE);
                    extendMenuContainer.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
    }

    /**
     * 更多
     */
    protected void toggleExtendMenu() {
        // Mirror of toggleEmoticonMenu for the extension grid: opening targets 80 dp, starting
        // from the emoticon panel's height when switching from it; closing shrinks the container
        // and hides both panels.
        if (extendMenu.getVisibility() == GONE) {
            resetPrimaryMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int initHeight = emoticonMenuContainer.getVisibility() == View.VISIBLE ? emoticonMenuContainer.getHeight() : 0;
                    extendMenuContainer.setVisibility(View.VISIBLE);
                    extendMenu.setVisibility(View.VISIBLE);
                    // Hidden only after its height fed initHeight above.
                    emoticonMenuContainer.setVisibility(View.GONE);

                    ValueAnimator valueAnimator = ValueAnimator.ofInt(initHeight, DimenUtils.dip2px(getContext(), 80));
                    valueAnimator.setTarget(extendMenuContainer);
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            LayoutParams params = (LayoutParams) extendMenuContainer.getLayoutParams();
                            params.height = (Integer) animation.getAnimatedValue();
                            extendMenuContainer.setLayoutParams(params);
                            extendMenuContainer.requestLayout();
                        }
                    });
                    valueAnimator.start();

                    if (listener != null) {
                        listener.onMenuShown();
                    }
                }
            }, 50);
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(extendMenuContainer.getHeight(), 0);
            valueAnimator.setTarget(extendMenuContainer);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LayoutParams params = (LayoutParams) extendMenuContainer.getLayoutParams();
                    params.height = (Integer) animation.getAnimatedValue();
                    extendMenuContainer.setLayoutParams(params);
                    extendMenuContainer.requestLayout();
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    extendMenu.setVisibility(GONE);
                    emoticonMenuContainer.setVisibility(GONE);
                    extendMenuContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Only hides the keyboard; each panel opening calls it before the 50 ms delay.
     */
    public void resetPrimaryMenu() {
        primaryMenu.hideKeyboard();
    }

    /**
     * Immediate counterpart of collapseMenu; the container keeps its last height in its params,
     * and the next opening overwrites them from its start value.
     */
    private void hideAllMenus() {
        extendMenu.setVisibility(GONE);
        emoticonMenuContainer.setVisibility(GONE);
        extendMenuContainer.setVisibility(View.GONE);
        primaryMenu.resetCheckBoxes();
    }

    /**
     * Shrinks the container to 0 over 300 ms and hides both panels at the end. If nothing is open
     * the animation runs 0 to 0 and the end listener still hides everything. Checkboxes reset at
     * once, before the animation finishes.
     */
    public void collapseMenu() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(extendMenuContainer.getHeight(), 0);
        valueAnimator.setTarget(extendMenuContainer);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LayoutParams params = (LayoutParams) extendMenuContainer.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                extendMenuContainer.setLayoutParams(params);
                extendMenuContainer.requestLayout();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                extendMenu.setVisibility(GONE);
                emoticonMenuContainer.setVisibility(GONE);
                extendMenuContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
        primaryMenu.resetCheckBoxes();
    }


    /**
     * May be null; every forward checks for it, and onSpeakTouch then returns false.
     */
    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }
}
