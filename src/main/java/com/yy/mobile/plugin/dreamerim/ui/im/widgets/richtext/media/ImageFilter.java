/*
 * Finds image markers wrapped in [dyimg]…[/dyimg] in a Spannable and lays drawable spans over each
 * marked range. Network content is switched to https and served from ImageCache, or fetched with a
 * BytesRequest whose bytes are decoded, cached and swapped in when the response arrives. Local
 * content is read as a file path, and MediaInfo.progress picks between a dimmed "uploading"
 * overlay and a clickable image. Every bitmap passes through createDrawable, which crops or scales
 * it against the screen size and rounds its corners. ImageCache is the shared state: entries are
 * keyed by URL, file path or resource id string, and the same drawable object can back several
 * spans.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.view.View;

import com.yy.mobile.config.AppEnvironment;
import com.yy.mobile.http.Request;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.BytesRequest;
import com.yy.mobile.http.RequestQueue;
import com.yy.mobile.http.RequestConfig;
import com.yy.mobile.http.RequestParams;
import com.yy.mobile.http.DefaultRetryPolicy;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.ProgressListener;
import com.yy.mobile.http.RequestDispatcher;
import com.yy.mobile.http.ErrorListener;
import com.yy.mobile.http.ResponseListener;
import com.yy.mobile.image.ImageDecodeOptions;
import com.yy.mobile.imageloader.ImageCache;
import com.yy.mobile.imageloader.BitmapDecoder;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.richtext.media.MediaFilter;
import com.yy.mobile.richtext.media.MediaRequestHelper;
import com.yy.mobile.richtext.media.RequestInterceptor;
import com.yy.mobile.util.HttpsUrlHelpers;
import com.yy.mobile.util.DisplayUtils;
import com.yy.mobile.util.BitmapUtils;
import com.yy.mobile.util.log.Logger;

import java.util.List;
import java.util.regex.Pattern;

public class ImageFilter extends MediaFilter {
    /**
     * Built from the same opening and closing tags that parseImages passes to matchMediaInfos, so
     * the two must be changed together.
     */
    protected static final Pattern PATTERN = buildPattern("[dyimg]", "[/dyimg]");


    /**
     * Delegates with a null extra object, so each MediaInfo.tag ends up null.
     */
    public void parseSpannable(Context context, Spannable spannable, int progress){
        parseSpannable(context,spannable,progress,null);
    }

    public void parseSpannable(Context context, Spannable spannable, int progress,Object plusInfo) {
        List<MediaInfo> infoList = parseImages(spannable.toString());

        for (MediaInfo info : infoList) {
            // The index and tag ride along on the MediaInfo that ImageClickSpan later hands to the
            // click listener.
            info.index = infoList.indexOf(info);
            info.tag = plusInfo;

            if (!Logger.isLogLevelAboveDebug())
                Logger.debug("ImageFilter", "parseSpannable--info.content = " + info.content);

            /*网络图*/
            if(isNetworkImage(info.content)){

                // Rewriting to https before the cache lookup means the lookup key, the download
                // URL and the key decodeDrawable caches under are all the same https form.
                info.content = HttpsUrlHelpers.toHttpsUrl(info.content);

                Logger.info("ImageFilter", "parseSpannable  info.content = " + info.content);

                BitmapDrawable drawable = ImageCache.get(info.content);

                Logger.info("ImageFilter", "parseSpannable--drawable == null "+(drawable == null));

                // On a cache miss the range gets a placeholder first; the real image and its click
                // span only appear in the response callback.
                if (drawable == null) {//异步加载

                    Logger.info("ImageFilter", "parseSpannable drawable == null");
                    //setSpan加载图片的默认颜色
                    Drawable loadingBitmapDrawable = getLoadingDrawable(R.drawable.icon_new_loading);
                    spannable.setSpan(new ImImageDownloadSpan(loadingBitmapDrawable,"加载中"),
                            info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    loadImageAsync(info,context,spannable, loadingBitmapDrawable);
                } else {
                    if (!Logger.isLogLevelAboveDebug())
                        Logger.debug("ImageFilter", "ImImageSpan");

                    ImImageSpan span = new ImImageSpan(drawable);
                    spannable.setSpan(new ImageClickSpan(context, info), info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            else {  //本地

                // Anything that isn't a network image is treated as a file path and goes through
                // the cache-then-file lookup.
                Drawable bitmapDrawable = getImImageDrawable(info.content);

                if (!Logger.isLogLevelAboveDebug())
                    Logger.debug("ImageFilter", "getImImageDrawable info.content == " + info.content);

                // A missing or undecodable file leaves the marker text without any span.
                if (bitmapDrawable == null) {
                    Logger.info("ImageFilter", "parseSpannable--drawable is null");
                    continue;
                }

                Logger.info("ImageFilter", "parseSpannable--info.progress = " + info.progress);
                // -1 is the failed state per the log; it is still shown as a normal clickable
                // image, as is any progress other than 0. Only 0 gets the dimmed, non-clickable
                // "上传中" overlay.
                if (info.progress == -1) {

                    Logger.info("ImageFilter", "info.progress == FAILED_STATE");

                    ImImageSpan span = new ImImageSpan(bitmapDrawable);
                    ImageClickSpan clickSpan = new ImageClickSpan(context,info);
                    spannable.setSpan(clickSpan, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if(info.progress == 0){
                    spannable.setSpan(new ImImageLoadingSpan(bitmapDrawable,"上传中"),
                            info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Logger.info("ImageFilter", "上传中");
                } else {
                    ImImageSpan span = new ImImageSpan(bitmapDrawable);
                    ImageClickSpan clickSpan = new ImageClickSpan(context,info);
                    spannable.setSpan(clickSpan, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            Logger.infoFormat("ImageFilter", "start end %d, %d", info.start, info.end);
        }
    }


    /**
     * Builds a download for info.content, swaps the range to a "加载中" placeholder, then dispatches
     * the request; the listeners later write into the same spannable range, so the caller must
     * keep that spannable alive and unchanged in length.
     */
    public void loadImageAsync(final MediaFilter.MediaInfo info,
                                  final Context context,
                                  final Spannable spannable,
                                  final Drawable placeholder){
        RequestParams requestParams = new RequestParams();
        requestParams.setRequestConfig(new RequestConfig());
        final String url = info.content;

        if (!Logger.isLogLevelAboveDebug())
            Logger.debug("ImageFilter", "requestImage url == " + url);

        RequestQueue queue = MediaRequestHelper.getInstance().getRequestQueue();
        BytesRequest request = new BytesRequest(
                queue, url, new ResponseListener() {

            @Override
            public void onResponse(Object obj) {
                // A null response leaves the placeholder span as it is.
                if (obj == null) {
                    Logger.info("ImageFilter", "requestImage BytesQueryRequest onResponse obj = null");
                    return;
                }
                if(obj != null){
                    BytesRequest.BytesResponse response = (BytesRequest.BytesResponse) obj;
                    if (!Logger.isLogLevelAboveDebug())
                        Logger.debug("ImageFilter", "requestImage--respone = " + response);
                    // decodeDrawable also caches the drawable under the URL, so the next parse of
                    // the same text finds it in ImageCache and skips the download.
                    final Drawable d =  decodeDrawable(info.content,response.data);

                    if(d == null){
                        Logger.info("ImageFilter", "requestImage--Drawable d is null");
                    }
                    else {
                        if (!Logger.isLogLevelAboveDebug())
                            Logger.debug("ImageFilter", "requestImage--d = " + d);

                        // On success the image span and a click span are laid over exactly the
                        // range the placeholder covers.
                        ImImageSpan span = new ImImageSpan(d);
                        spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ImageClickSpan clickSpan = new ImageClickSpan(context,info);
                        spannable.setSpan(clickSpan, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(RequestError error) {
                Logger.info("ImageFilter", "requestImage--error = " + error);
                // Failure reuses the placeholder drawable with the text "加载失败"; no click span is
                // added, so tapping it does nothing here.
                ImImageDownloadSpan span = new ImImageDownloadSpan(placeholder,"加载失败");
                spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }, new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
                // Used only for logging; for example 512 of 2048 bytes gives 512 * 100 / 2048 =
                // 25.
                int percent = (int) (progressInfo.getProgress() * 100 / progressInfo.getTotal());

                if (!Logger.isLogLevelAboveDebug())
                    Logger.debug("ImageFilter", "requestImage--ProgressInfo = " + progressInfo + " percent = " + percent);
            }
        });

        // getSpans returns subclass instances too, and ImImageDownloadSpan extends
        // ImImageLoadingSpan, so this also removes the placeholder parseSpannable just set before
        // the new one is added.
        ImImageLoadingSpan[] oldSpan = spannable.getSpans(info.start, info.end, ImImageLoadingSpan.class);
        for(ImImageLoadingSpan span : oldSpan){
            spannable.removeSpan(span);
        }
        ImImageDownloadSpan span = new ImImageDownloadSpan(placeholder,"加载中");
        spannable.setSpan(span, info.start, info.end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!Logger.isLogLevelAboveDebug())
            Logger.debug("ImageFilter", "requestImage 加载中 ");

        request.setPriority(Request.Priority.LOW);
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(4000, 1, 0);
        request.setRetryPolicy(retryPolicy);
        RequestInterceptor interceptor = new RequestInterceptor();
        request.setRequestInterceptor(interceptor);

        // The placeholder span is already set by this point, so a null URL leaves it showing and
        // nothing is dispatched.
        if (url != null) {
            if (requestParams != null && requestParams.getRequestConfig() != null) {
                request.applyRequestConfig(requestParams.getRequestConfig());
            }
            RequestDispatcher.getInstance().add(request);
        }

    }


    //获取本地图片Drawable
    public Drawable getImImageDrawable(String path){
        //先取缓存
        BitmapDrawable d = ImageCache.get(path);
        // Only a non-null decode is cached, so an unreadable path is tried again from disk on
        // every parse.
        if(d == null){
            //从文件读入
            d =  createFileDrawable(AppEnvironment.getInstance().getAppContext(), path);
            if(d != null){
                ImageCache.put(path, d);
            }
        }
        return d;
    }

    public Drawable decodeDrawable(String url, byte[] data) {
        // Decoded with default options, shaped by createDrawable, and cached under the URL before
        // being returned.
        Bitmap decodeBitmap = BitmapDecoder.decodeBytes(data, ImageDecodeOptions.defaultOptions());
        BitmapDrawable d = createDrawable(AppEnvironment.getInstance().getAppContext(), decodeBitmap);
        ImageCache.put(url, d);
        return d;
    }

    public Drawable getLoadingDrawable(int resId) {
        // Resource drawables are cached under the decimal string of their id, so every placeholder
        // built from one id shares a single drawable object.
        BitmapDrawable cacheDrawable = ImageCache.get(String.valueOf(resId));
        if (cacheDrawable == null) {
            cacheDrawable = createResourceDrawable(AppEnvironment.getInstance().getAppContext(), resId);
            ImageCache.put(String.valueOf(resId), cacheDrawable);
        }
        return cacheDrawable;
    }

    /**
     * 解析图片
     *
     * @param text 文本
     */
    public static List<MediaInfo> parseImages(String text) {
        // Returns one MediaInfo per tag pair found in the text, with start and end offsets that
        // the span calls use directly.
        return matchMediaInfos(text, PATTERN.matcher(text), "[dyimg]", "[/dyimg]");
    }

    /**
     * 创建资源Drawable
     */
    public static BitmapDrawable createResourceDrawable(Context context, int resId) {
        // Decodes the resource and runs it through the same crop, scale and rounding as downloaded
        // images.
        return createDrawable(context, BitmapDecoder.decodeResource(context, resId, ImageDecodeOptions.defaultOptions()));
    }

    /**
     * 创建文件Drawable
     */
    public static BitmapDrawable createFileDrawable(Context context, String url) {
        // Same shaping as above, but decoding from a file path.
        return createDrawable(context, BitmapDecoder.decodeFile(url, ImageDecodeOptions.defaultOptions()));
    }



    /** bitmap 转 drawable */

    public static BitmapDrawable createDrawable(Context context, Bitmap bitmap) {
        // Null here propagates as a null drawable, which callers treat as "no image".
        if (bitmap == null) {
            Logger.error(BitmapUtils.class, "bitmap is null");
            return null;
        }
        Bitmap dest = null;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        float scrWidth = DisplayUtils.getScreenWidth(context);
        float sh = DisplayUtils.getScreenHeight(context);

        // Default target box is a third of the screen width at 3:4; on a 1080-wide screen that is
        // 360 × 480.
        int w = (int) (scrWidth / 3);
        int h = (int) (scrWidth / 3 * (4f / 3f));//宽：高为 3:4

        Rect rect = new Rect();

        // Very narrow bitmaps, under a fifteenth of the screen width (below 72 px on a 1080
        // screen). A tall one taller than half the screen is cropped to a centred 3:4 band;
        // otherwise its pixel size is treated as dp and enlarged.
        if (scrWidth / ((float) bw) > 15) {//长图
            if (bh > 2 * bw && (sh / (float) bh) < 2) {//截图
                rect.left = 0;
                rect.right = bw;
                rect.bottom = (int) (4f / 3f * bw);
                // Centres the band vertically; for bw 60 and bh 2000 the band is 80 high, so top =
                // 960 and bottom = 1040.
                rect.top = (bh - rect.bottom) / 2;
                rect.bottom = rect.bottom + rect.top;
                Bitmap cropped = BitmapUtils.crop(bitmap, rect);
                dest= BitmapUtils.scale(cropped, w, h);
            } else {
                w = (int) DisplayUtils.dipToPx(bw, context);
                h = (int) DisplayUtils.dipToPx(bh, context);
                dest = BitmapUtils.scale(bitmap, w, h);
            }
        } else if ((sh / (float) bh) < 2) {//截图
            rect.left = 0;
            rect.right = bw;
            rect.bottom = (int) (4f / 3f * bw);
            // A landscape or square bitmap is lower than that band, so a centred 3:4 band of its
            // full height is kept instead.
            if (rect.bottom > bh) {
                rect.bottom = bh;
                rect.right = (int) (3f / 4f * bh);
                rect.left = (bw - rect.right) / 2;
                rect.right = rect.right + rect.left;
            }
            // Worked example for the landscape case: bw 1200 and bh 1300 give a band of 1600 >
            // 1300, so right = 975, left = 112, right becomes 1087, and top = 0.
            rect.top = (bh - rect.bottom) / 2;
            rect.bottom = rect.bottom + rect.top;
            Bitmap cropped = BitmapUtils.crop(bitmap, rect);
            dest= BitmapUtils.scale(cropped, w, h);
        } else if (bh > 2 * bw) {//截图
            rect.left = 0;
            rect.right = bw;
            rect.bottom = (int) (4f / 3f * bw);
            rect.top = (bh - rect.bottom) / 2;
            rect.bottom = rect.bottom + rect.top;
            Bitmap cropped = BitmapUtils.crop(bitmap, rect);
            dest= BitmapUtils.scale(cropped, w, h);
        } else if (bw > 2 * bh && ((scrWidth / (float) bw) < 2)) {//截图
            rect.bottom = bh;
            rect.right = (int) (4f / 3f * bh);
            rect.left = (bw - rect.right) / 2;
            rect.right = rect.right + rect.left;
            Bitmap cropped = BitmapUtils.crop(bitmap, rect);
            dest= BitmapUtils.scale(cropped, w, h);

        } else if (((scrWidth / (float) bw) < 2)) {//等比
            w = bw / 2;
            h = bh / 2;
            dest= BitmapUtils.scale(bitmap, w, h);
        } else { //等比例缩放
            // All remaining bitmaps are scaled to the default w × h box computed above.
            dest= BitmapUtils.scale(bitmap, w, h);
        }
        if (dest == null) {
            return null;
        }

        // A 30 px corner radius is applied to whatever size the branch above produced.
        Bitmap roundDest = roundCorners(dest,30);

        BitmapDrawable d = new BitmapDrawable(context.getResources(),roundDest);
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        if(!Logger.isLogLevelAboveDebug())
            Logger.debug("devuser","width = "+width+"; height = "+height);
        // Bounds must be set because ImImageSpan sizes and positions the image from getBounds();
        // negative intrinsic sizes are clamped to 0.
        d.setBounds(0, 0, width <= 0 ? 0 : width, height <= 0 ? 0 : height);
        return d;
    }

    /**
     * Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN so only pixels inside
     * that shape survive. The corners become transparent in an ARGB_8888 copy of the same size;
     * only the paint colour's full alpha matters.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,w,h);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0,0,0,0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF,pixels,pixels,paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap,rect,rect,paint);
        return output;
    }

    /**
     * Forwards a tap with its MediaInfo to the inherited mediaClickListener; with no listener set
     * the tap is ignored.
     */
    class ImageClickSpan extends ClickableSpan{

        private Context context;
        private MediaInfo mediaInfo;
        public ImageClickSpan(Context context,MediaInfo info){
            this.context = context;
            this.mediaInfo = info;
        }

        @Override
        public void onClick(View view) {
            if(mediaClickListener != null){
                mediaClickListener.onMediaClick(view,mediaInfo);
            }
        }
    }

    /**
     * Draws its drawable with the drawable's bottom on the line's bottom edge; DynamicDrawableSpan
     * takes the span's size from getDrawable().getBounds().
     */
    class ImImageSpan extends DynamicDrawableSpan {
        protected Drawable drawable;
        public ImImageSpan(Drawable d) {
            super(ALIGN_BOTTOM);
            drawable = d;
        }

        @Override
        public Drawable getDrawable() {
            // Cached drawables are shared with loading spans that set alpha 40, so full opacity is
            // restored on every fetch.
            drawable.setAlpha(255);
            return drawable;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            canvas.save();

            Drawable d = getDrawable();
            // The shift that puts the drawable's bottom bound on the line's bottom coordinate.
            int transY = bottom - d.getBounds().bottom;
            if (mVerticalAlignment == ALIGN_BASELINE) {
                int len = text.length();
                for (int i = 0; i < len; i++) {
                    if (Character.isLetterOrDigit(text.charAt(i))) {
                        transY -= paint.getFontMetricsInt().descent;
                        break;
                    }
                }
            }

            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Same placement as ImImageSpan, but dimmed to alpha 40 with a white label centred over the
     * image.
     */
    class ImImageLoadingSpan extends ImImageSpan {
        final String text;
        public ImImageLoadingSpan(Drawable d,String text) {
            super(d);
            this.text = text;
        }

        @Override
        public Drawable getDrawable() {
            drawable.setAlpha(40);
            return drawable;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            canvas.save();

            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Text height from font metrics; with ascent -28 and descent 8 this gives 36.
            float height_text = (float) Math.ceil(fmi.descent - fmi.ascent);
            float width_text = paint.measureText(this.text);
            Rect rect = getDrawable().getBounds();

            if(!Logger.isLogLevelAboveVerbose())
                Logger.verbose("devuser","rect = "+rect);

            // Centres the label on the drawable bounds. For bounds 0,0,360,480, a text width of 80
            // and a height of 36, this translates by x + 140 and top + 222.
            canvas.translate(x + (rect.left + rect.right) / 2 - width_text / 2,
                    top + (rect.top + rect.bottom) / 2 - height_text / 2);
            // Sets white on the paint passed in by the caller before drawing the label.
            paint.setColor(Color.WHITE);
            canvas.drawText(this.text, 0, 0, paint);
            canvas.restore();
        }
    }

    /**
     * 下载图片时显示的不可点击span
     */
    class ImImageDownloadSpan extends ImImageLoadingSpan{
        public ImImageDownloadSpan(Drawable drawable, String text) {
            super(drawable, text);
        }

        /**
         * Returns the drawable without changing its alpha, so the placeholder is not dimmed but
         * still gets the centred label drawn by the parent class.
         */
        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    }

}
