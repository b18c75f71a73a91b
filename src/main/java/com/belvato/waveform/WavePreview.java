/*
 * Fills the whole view with a vertical two-color gradient and draws one zigzag stroke near its
 * right edge, inset by density-scaled margins. init sets up the stroke paint and reads the
 * optional gradient colors from XML. onDraw builds the gradient paint on first use and then calls
 * drawWave, which rebuilds a shared Path on every frame.
 */
package com.belvato.waveform;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a preview wave on a gradient background.
 */
public class WavePreview  extends View {

    /**
     * Created lazily in onDraw, so the gradient uses the view height at the first draw and the
     * colors set by init.
     */
    Paint backgroundPaint;
    int backgroundColorStart = Color.BLACK;
    int backgroundColorEnd = Color.WHITE;
    private Paint wavePathPaint;
    private Path path;
    private float displayDensity;

    /**
     * Wave width is a fraction of the view width; the three margins below are in dp and are
     * multiplied by displayDensity before use.
     */
    private static float  waveWidthPercentageOfParent = 0.12f;
    private static int waveMarginTop = 12;
    private static int waveMarginBottom = 12;
    private static int waveMarginRight = 24;

    public WavePreview(Context context) {
        super(context);
        init(null);
    }

    public WavePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        displayDensity = getResources().getDisplayMetrics().density;
        path = new Path();
        wavePathPaint = new Paint();
        // Stroke width is in pixels and is not scaled by density.
        wavePathPaint.setStrokeWidth(3);
        wavePathPaint.setColor(getResources().getColor(R.color.waveColor));
        wavePathPaint.setStyle(Paint.Style.STROKE);

        if (null == attrs) {
            // nothing set in xml for attributes.
            return;
        }

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.WavePreview);
        // Each color falls back to its field default when unset.
        backgroundColorStart = styledAttrs.getColor(R.styleable.WavePreview_backgroundColorStart, Color.BLACK);
        backgroundColorEnd = styledAttrs.getColor(R.styleable.WavePreview_backgroundColorEnd, Color.WHITE);
        // The TypedArray must be recycled once read; both colors are already held in int fields.
        styledAttrs.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == backgroundPaint) {
            backgroundPaint = new Paint();
            backgroundPaint.setShader(new LinearGradient(
                    0, 0, 0, getHeight(),
                    backgroundColorStart, backgroundColorEnd,
                    Shader.TileMode.MIRROR));
        }

        // fill the whole canvas with a vertical gradient
        canvas.drawPaint(backgroundPaint);

        drawWave(canvas);
    }



    /**
     * Draws a single wave stroke near the right edge of the view,
     * inset by the top, bottom and right margins.
     */
    private void drawWave(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // For a 500x200 px view at density 2: waveWidth 60, waveHeight 200 - 24*2 = 152, startX
        // 500 - 48 - 60 = 392, startY 24.
        float waveWidth = width * waveWidthPercentageOfParent;

        float waveHeight = height - (waveMarginTop + waveMarginBottom) * displayDensity;

        float startX = width - (waveMarginRight * displayDensity)- waveWidth;
        float startY =  waveMarginTop * displayDensity;

        path.reset();
        // The stroke goes from the left-middle point up to the top at half width, straight down to
        // the bottom, then to the right-middle point; with the numbers above that is (392,100),
        // (422,24), (422,176), (452,100).
        path.moveTo(startX + 0, startY + waveHeight / 2);
        path.lineTo(startX + waveWidth / 4 * 2, startY + 0);
        path.lineTo(startX + waveWidth / 4 * 2, startY + waveHeight);
        path.lineTo(startX + waveWidth / 4 * 4, startY + waveHeight / 2);


        canvas.drawPath(path, wavePathPaint);

    }
}
