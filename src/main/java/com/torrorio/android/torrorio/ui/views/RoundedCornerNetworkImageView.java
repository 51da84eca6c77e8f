package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that draws its bitmap with rounded corners. A radius of half the view's width
 * on a square view gives a circle. Drawables that are not bitmaps, and a radius of 0, are drawn as
 * a plain ImageView draws them.
 */
public class RoundedCornerNetworkImageView extends NetworkImageView {

    private int radius = 0;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bitmapRect = new RectF();
    private final RectF drawRect = new RectF();
    private final RectF contentRect = new RectF();

    /**
     * The shader is rebuilt only when a different bitmap is shown.
     */
    private Bitmap shaderBitmap;
    private BitmapShader shader;

    public RoundedCornerNetworkImageView(Context context) {
        super(context);
    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Corner radius in pixels; 0 or less draws square corners.
     */
    public void setRadius(int radius) {
        if (this.radius != radius) {
            this.radius = radius;
            invalidate();
        }
    }

    /**
     * Without an image URL, NetworkImageView clears the image on every layout, which would drop
     * bitmaps and resources set directly (as HMAvatarImageView does). Its loading is only run when
     * a URL was set; ImageView itself does nothing on layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!TextUtils.isEmpty(getImageURL())) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;

        if (radius <= 0 || bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            super.onDraw(canvas);
            return;
        }

        if (bitmap != shaderBitmap) {
            shaderBitmap = bitmap;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        // The shader maps the bitmap the same way ImageView maps the drawable: bitmap pixels onto
        // the drawable's bounds, then the image matrix of the scale type, then the padding.
        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawRect.set(drawable.getBounds());
        shaderMatrix.setRectToRect(bitmapRect, drawRect, Matrix.ScaleToFit.FILL);
        shaderMatrix.postConcat(getImageMatrix());
        shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);

        // The rounded rectangle covers the part of the content area that the image fills, so a
        // fitted image is rounded at its own corners and a cropped one at the view's.
        shaderMatrix.mapRect(drawRect, bitmapRect);
        contentRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (!drawRect.intersect(contentRect)) {
            return;
        }

        canvas.drawRoundRect(drawRect, radius, radius, bitmapPaint);
    }
}
