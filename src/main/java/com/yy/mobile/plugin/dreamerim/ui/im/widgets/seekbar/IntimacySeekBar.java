/*
 * Draws an animated intimacy progress bar: a mask image shrinks toward its right edge to reveal
 * progress, a counter text counts up to the value, and a cursor slides along the track.
 * setIntimacy stores the values, then chooses a duration and the foreground image. It then posts a
 * 200 ms delayed runnable that plays the enter animation on the first call and the update
 * animation on each later call. Each runnable records its end scale, translation and value in
 * fields, and the next update starts from those. Detaching from the window stops the view
 * animations and both SVGA players through stopAnimations.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.ui.utils.DimensionUtil;
import com.yy.mobile.util.log.LogUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The layout is inflated into this RelativeLayout itself, so the child views found in setUpView
 * are direct or nested children of this bar.
 */
public class IntimacySeekBar extends RelativeLayout {
    private static final String TAG = IntimacySeekBar.class.getSimpleName();

    private ImageView backgroundImage; // 背景
    private ImageView progressShadow; // 进度条遮罩
    private ImageView foregroundMiddle; // 前景中间
    private RelativeLayout moreBtnLayout; // 更多按钮
    private RelativeLayout cursorLayout; // 游标
    private TextView loveValueText; // 亲密值
    private SVGAImageView loveSvga; // 亲密值SVGA动画
    private SVGAImageView foregroundSvga;
    private ImageView thumbBgImage; // 滑块背景

    /**
     * Chooses between the enter and update animation; it is cleared on the first setIntimacy call
     * and never set back to true in this class.
     */
    private boolean firstShow = true;
    private int currentIntimacy = 0;
    private int totalIntimacy = 0;
    private int maxIntimacy = 0;
    /**
     * lastIntimacy, lastScale and lastTranslate hold where the previous animation ended; they are
     * written inside the delayed runnables and read by the next playUpdateAnimation as start
     * values.
     */
    private int lastIntimacy = 0;
    private float lastScale = 0;
    private float lastTranslate = 0;
    /**
     * currentIntimacy capped at maxIntimacy, used for the mask and cursor so they never pass the
     * full position; the counter text uses the uncapped value instead.
     */
    private int clampedIntimacy = 0;

    /**
     * 动画播放时长(从0开始显示到初始亲密值)
     */
    private int enterDuration = 2500;

    /**
     * 动画播放时长(亲密值变化时)
     */
    private static int updateDuration = 500;

    public IntimacySeekBar(Context context) {
        super(context);
        setUpView(context);
    }

    public IntimacySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView(context);
    }

    public IntimacySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpView(context);
    }

    private void setUpView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_intimacy_seekbar, this);
        backgroundImage = findViewById(R.id.seekbar_background);
        progressShadow = findViewById(R.id.seekbar_progress_shadow);
        foregroundMiddle = findViewById(R.id.seekbar_forground_middle);
        moreBtnLayout = findViewById(R.id.seekbar_more_btn);
        cursorLayout = findViewById(R.id.rl_cursor);
        loveValueText = findViewById(R.id.tv_seekbar_love_value);
        thumbBgImage = findViewById(R.id.iv_seekbar_thumb_bg);
        loveSvga = findViewById(R.id.seekbar_love_svga);
        foregroundSvga = findViewById(R.id.seekbar_forground_view);
        // The font is loaded from assets again for every new instance, from each of the three
        // constructors.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCondensedCRegular.ttf");
        loveValueText.setTypeface(typeface);
    }

    /**
     * Only the more-button area gets the listener; clicks elsewhere on the bar are not handled
     * here.
     */
    public void setMoreBtnClick(View.OnClickListener event) {
        moreBtnLayout.setOnClickListener(event);
    }

    /**
     * Must be called after the views are inflated, which every constructor does; a second and
     * later call animates from the previous end state instead of from zero.
     */
    public void setIntimacy(int currentIntimacy, int totalIntimacy, int maxIntimacy) {
        this.currentIntimacy = currentIntimacy;
        this.totalIntimacy = totalIntimacy;
        this.maxIntimacy = maxIntimacy;
        // Example: currentIntimacy 6000 with maxIntimacy 5200 gives 5200, while 3000 with 5200
        // stays 3000.
        this.clampedIntimacy = this.currentIntimacy >= maxIntimacy ? maxIntimacy : currentIntimacy;
        // Below 5200, enterDuration keeps whatever value this bar last had, 2500 at first.
        if (maxIntimacy >= 5200) { // 最大亲密值不低于5200时，按当前亲密值调整入场动画时长为2.5s,1.5s,1s,0.5s
            // Example with maxIntimacy 6000: current 2000 falls past the 3000 check into the 1000
            // branch, so the enter animation lasts 1500 ms.
            if (this.currentIntimacy > 3000) {
                enterDuration = 2500;
            } else if (this.currentIntimacy > 1000) {
                enterDuration = 1500;
            } else if (this.currentIntimacy > 500) {
                enterDuration = 1000;
            } else {
                enterDuration = 500;
            }
        }
        // The thumb background only gets a minimum width, and only once the value reaches four
        // digits; nothing here lowers it again.
        if (this.currentIntimacy >= 1000) {
            thumbBgImage.setMinimumWidth(DimensionUtil.dipToPx(getContext(), 40));
        }
        // Uses the uncapped value, so any value at or above the maximum switches to the high
        // foreground image.
        if (this.currentIntimacy >= maxIntimacy) {
            foregroundMiddle.setImageResource(R.drawable.ic_seekbar_forground_high);
        } else {
            foregroundMiddle.setImageResource(R.drawable.ic_seekbar_forground_normal);
        }
        LogUtil.info(TAG, "mCurrentIntimacy=" + this.currentIntimacy + " totalIntimacy=" + totalIntimacy + " maxIntimacy=" + maxIntimacy);
        // Both branches only post a runnable, so the fields they read are taken when it runs, 200
        // ms later, not at this call.
        if (firstShow) {
            firstShow = false;
            playEnterAnimation();
        } else {
            playUpdateAnimation();
        }
    }

    /**
     * 入场动画
     */
    private void playEnterAnimation() {
        // The widths of the mask and track are read inside this runnable, after the delay, rather
        // than when setIntimacy was called.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                //高亮svga
                SVGAParser svgaParser = new SVGAParser(getContext());
                // The highlight asset is parsed again on every call; the result replaces the
                // foreground drawable each time.
                svgaParser.parse("im_intimacy_seekbar_highlight.svga", new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                        SVGADrawable drawable = new SVGADrawable(videoItem);
                        foregroundSvga.setImageDrawable(drawable);
                        // In the SVGA player a loop count of 0 keeps the highlight repeating until
                        // stopAnimation is called.
                        foregroundSvga.setLoops(0);
                        foregroundSvga.setFillMode(SVGAImageView.FillMode.Backward);
                        foregroundSvga.setClearsAfterStop(false);
                        // A bar detached meanwhile has run stopAnimations already, so it is not
                        // started again.
                        if (isAttachedToWindow()) {
                            foregroundSvga.startAnimation();
                        }
                    }
                    // On a parse failure nothing is shown or logged, and the foreground highlight
                    // simply does not appear.
                    @Override
                    public void onError() {

                    }
                });
                // ------------------------------------进度条遮罩动画{--------------------------------------
                // 当前亲密值 / 最大亲密值占遮罩条的百分比
                float backgroundWidth = progressShadow.getWidth();
                float percent = (backgroundWidth / maxIntimacy);
                // The width cancels out, so scale is 1 - clamped/max; with clamped 1300 and max
                // 5200 it is 0.75, so the mask keeps three quarters of its width and a quarter of
                // the bar is revealed.
                float scale = 1.0f - (clampedIntimacy * percent) / backgroundWidth;
                // The pivot is given in pixels at the mask's right edge, so the mask shrinks
                // toward the right and uncovers the bar from the left.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, 1.0f, backgroundWidth, 0.0f);
                scaleAnimation.setDuration(enterDuration);
                // View animations do not move the view itself, so without fill-after the mask and
                // cursor would jump back to their start when the animation ends.
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                progressShadow.startAnimation(scaleAnimation);
                // Stored so the next update starts from this scale rather than from 1.
                lastScale = scale;
                // ------------------------------------进度条遮罩动画 }--------------------------------------
                //  ------------------------------------亲密值文字动画{-------------------------------------
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, currentIntimacy);
                valueAnimator.setTarget(loveValueText);
                valueAnimator.setDuration(enterDuration);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int curValue = (int) animation.getAnimatedValue();
                        loveValueText.setText(String.valueOf(curValue));
                    }
                });
                valueAnimator.start();
                lastIntimacy = currentIntimacy;
                // ------------------------------------亲密值文字动画 }---------------------------------------
                // ------------------------------------游标动画{---------------------------------------------
                float backgroundImageWidth = backgroundImage.getWidth();
                float cursorPercent = (backgroundImageWidth / maxIntimacy);
                // Example: a 300 px track, max 5200 and clamped 2600 give a translation of 150 px
                // before the thumb offset below.
                float translate = clampedIntimacy * cursorPercent;

                // 按亲密值占比减去 thumb 部分的偏移
                if (clampedIntimacy >= maxIntimacy) {
                    translate -= DimensionUtil.dipToPx(getContext(), 10);
                } else if (clampedIntimacy >= (maxIntimacy/2)) {
                    translate -= DimensionUtil.dipToPx(getContext(), 6);
                } else if (clampedIntimacy >= (maxIntimacy/4)) {
                    translate -= DimensionUtil.dipToPx(getContext(), 3);
                }
                TranslateAnimation translateAnimation = new TranslateAnimation(0, translate, 0, 0);
                translateAnimation.setDuration(enterDuration);
                translateAnimation.setFillAfter(true);
                translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                cursorLayout.startAnimation(translateAnimation);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The love SVGA is shown and started only once the cursor has reached the
                        // capped maximum, after the slide finishes.
                        if (clampedIntimacy >= maxIntimacy) {
                            loveSvga.setVisibility(VISIBLE);
                            loveSvga.startAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Includes the thumb offset, so the next update slides from the cursor's actual
                // shown position.
                lastTranslate = translate;
            }
        }, 200L);
    }

    /**
     * 播放更新动画
     */
    private void playUpdateAnimation() {
        // Same steps as the enter animation, but every animation runs for the shared
        // updateDuration and starts from the stored last values.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                //高亮svga
                SVGAParser svgaParser = new SVGAParser(getContext());
                svgaParser.parse("im_intimacy_seekbar_highlight.svga", new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                        SVGADrawable drawable = new SVGADrawable(videoItem);
                        foregroundSvga.setImageDrawable(drawable);
                        foregroundSvga.setLoops(0);
                        foregroundSvga.setFillMode(SVGAImageView.FillMode.Backward);
                        foregroundSvga.setClearsAfterStop(false);
                        if (isAttachedToWindow()) {
                            foregroundSvga.startAnimation();
                        }
                    }
                    @Override
                    public void onError() {

                    }
                });
                // ------------------------------------进度条遮罩动画{--------------------------------------
                // 当前亲密值 / 最大亲密值占遮罩条的百分比
                float backgroundWidth = progressShadow.getWidth();
                float percent = (backgroundWidth / maxIntimacy);
                float scale = 1.0f - (clampedIntimacy * percent) / backgroundWidth;
                // Starting from lastScale continues from the mask's held end state; after the
                // enter animation to 0.75, a new value of 2600 of 5200 animates 0.75 to 0.5.
                ScaleAnimation scaleAnimation = new ScaleAnimation(lastScale, scale, 1, 1, backgroundWidth, 0);
                scaleAnimation.setDuration(updateDuration);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                progressShadow.startAnimation(scaleAnimation);
                lastScale = scale;
                // ------------------------------------进度条遮罩动画 }--------------------------------------
                // ------------------------------------亲密值文字动画{--------------------------------------
                ValueAnimator valueAnimator = ValueAnimator.ofInt(lastIntimacy, currentIntimacy);
                valueAnimator.setTarget(loveValueText);
                valueAnimator.setDuration(updateDuration);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int curValue = (int) animation.getAnimatedValue();
                        loveValueText.setText(String.valueOf(curValue));
                    }
                });
                valueAnimator.start();
                lastIntimacy = currentIntimacy;
                // ------------------------------------亲密值文字动画 }---------------------------------------
                // ------------------------------------游标动画{--------------------------------------
                float backgroundImageWidth = backgroundImage.getWidth();
                float cursorPercent = (backgroundImageWidth / maxIntimacy);
                float translate = clampedIntimacy * cursorPercent;

                // 按亲密值占比减去 thumb 部分的偏移
                if (clampedIntimacy >= maxIntimacy) {
                    translate -= DimensionUtil.dipToPx(getContext(), 10);
                } else if (clampedIntimacy >= (maxIntimacy/2)) {
                    translate -= DimensionUtil.dipToPx(getContext(), 6);
                } else if (clampedIntimacy >= (maxIntimacy/4)) {
                    translate -= DimensionUtil.dipToPx(getContext(), 3);
                }
                // The cursor moves from its last held translation, so it does not jump back to the
                // track start before sliding.
                final TranslateAnimation translateAnimation = new TranslateAnimation(lastTranslate, translate, 0, 0);
                translateAnimation.setDuration(updateDuration);
                translateAnimation.setFillAfter(true);
                translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                cursorLayout.startAnimation(translateAnimation);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (clampedIntimacy >= maxIntimacy) {
                            loveSvga.setVisibility(VISIBLE);
                            loveSvga.startAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                lastTranslate = translate;
            }
        }, 200);
    }

    /**
     * Public and null-checked; it clears the mask and cursor view animations and stops both SVGA
     * players, but leaves the stored last values as they are.
     */
    public void stopAnimations() {
        if (progressShadow != null) {
            progressShadow.clearAnimation();
        }
        if (cursorLayout != null) {
            cursorLayout.clearAnimation();
        }
        if (loveSvga != null) {
            loveSvga.stopAnimation();
        }
        if (foregroundSvga != null) {
            foregroundSvga.stopAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.info(TAG, "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.info(TAG, "onDetachedFromWindow");
        // Runs on detach so the looping SVGA players do not keep running while the bar is off
        // screen.
        stopAnimations();
    }
}
