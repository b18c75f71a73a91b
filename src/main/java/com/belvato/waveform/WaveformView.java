/*
 * Plots 16-bit audio samples as a line over a dashed grid, labeled with amplitude from 1.0 to -1.0
 * and with elapsed milliseconds. assignedData stores the samples, can skip leading silence, fixes
 * the index window from firstPointIndex to lastPointIndex that is stretched across the wave area's
 * width, and then asks for a redraw. onSizeChanged precomputes the grid line arrays that drawGrid
 * reads, so drawing relies on a size having been set. onDraw draws the grid first and the waveform
 * on top, and both reuse one Path.
 */
package com.belvato.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class WaveformView extends View {
    private static int SIZE_OF_MOVING_WINDOW=10;
    /**
     * The visible window covers (PARTITION_FACTOR-1)/PARTITION_FACTOR of the samples, and the
     * silence reference comes from the first 1/PARTITION_FACTOR of them.
     */
    private static int PARTITION_FACTOR=8;
    private static int HORIZONTAL_GRID_SECTION_COUNT=4;
    private static int VERTICAL_GRID_SECTION_COUNT=7;
    private static short SHORT_MIN=-32768;
    private static short SHORT_MAX=32767;
    private int amplitudeScaling=1;
    private int sampleRate=44100; //sample rate of the data
    private float wavePaddingTop,wavePaddingBottom,wavePaddingLeft,wavePaddingRight;
    private float gridPaddingTop,gridPaddingBottom,gridPaddingLeft,gridPaddingRight;
    private int           viewHeight,viewWidth;
    private float         displayDensity;
    private short           data[];
    private Paint         wavePathPaint;
    private Paint         gridPaint;
    private TextPaint     gridTextPaint;
    private Path          path;
    /**
     * Each line is packed as four floats: startX, startY, stopX, stopY.
     */
    float[]               horizontalGrids;
    float[]               verticalGrids;
    private int           firstPointIndex;
    private int           lastPointIndex;

    public WaveformView(Context context) {
        super(context);
        init(null);
    }


    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        displayDensity=getResources().getDisplayMetrics().density;
        gridPaddingTop=gridPaddingBottom=gridPaddingRight=0f;
        // The left padding leaves room for the amplitude labels and is shared by grid and wave, so
        // both start at the same x.
        gridPaddingLeft=40f*displayDensity;
        wavePaddingLeft=gridPaddingLeft;
        wavePaddingRight=0f;
        wavePaddingTop=20f*displayDensity;
        wavePaddingBottom=40f*displayDensity;
        data = null;
        path = new Path();
        wavePathPaint = new Paint();
        wavePathPaint.setStrokeWidth(3);
        wavePathPaint.setColor(getResources().getColor(R.color.waveColor));
        wavePathPaint.setStyle(Paint.Style.STROKE);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.gridColor));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4*displayDensity, 4*displayDensity}, 0));
        gridTextPaint = new TextPaint();
        gridTextPaint.setAntiAlias(true);
        gridTextPaint.setTextSize(12 * displayDensity);
        gridTextPaint.setColor(getResources().getColor(R.color.gridColor));
    }


    public void assignedData(short[] data, boolean trimSilence, int sampleRate, int amplitudeScaling){
        this.data = data;
        this.sampleRate=sampleRate;
        this.amplitudeScaling=amplitudeScaling;

        if (trimSilence) {
            int i;

            //take the smallest sample in the first partition as the reference level
            short min = SHORT_MAX;
            // With fewer than PARTITION_FACTOR samples this loop does not run, and min stays
            // SHORT_MAX.
            for (i = 0; i < data.length / PARTITION_FACTOR; i++)
                if (data[i] < min) {
                    min = data[i];
                }
            // Picks the first sample at or below 99% of the reference; for example, min -1000
            // gives a threshold of -990. If no sample qualifies, firstPointIndex keeps its earlier
            // value.
            for (i = 0; i < data.length; i++)
                if (data[i] <= min * 0.99) {
                    firstPointIndex = i;
                    break;
                }
        } else {
            firstPointIndex=0;
        }
        // For example, 800 samples starting at 50 give lastPointIndex 750, a 700-sample window;
        // samples past it map beyond the right edge of the wave area.
        lastPointIndex=firstPointIndex+data.length/PARTITION_FACTOR*(PARTITION_FACTOR-1);
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        horizontalGrids=getHorizontalGrid();
        verticalGrids=getVerticalGrid();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawGrid(canvas);
        drawPath(canvas);
    }


    private float[] getHorizontalGrid(){
        int          j=HORIZONTAL_GRID_SECTION_COUNT+1;
        float[]      lines=new float[4*j];
        float        y;

        for(int i=0;i<j;i++){
            // Uses the wave paddings so the top and bottom lines match the sample mapping in
            // drawPath; for example, height 400 at density 2 gives y = 40, 110, 180, 250, 320.
            y=wavePaddingTop+(viewHeight-wavePaddingTop-wavePaddingBottom)/HORIZONTAL_GRID_SECTION_COUNT*i;
            lines[i*4+0]=gridPaddingLeft;
            lines[i*4+1]=y;
            lines[i*4+2]=viewWidth-gridPaddingRight;
            lines[i*4+3]=y;
        }
        return lines;
    }


    private float[] getVerticalGrid() {
        int          j=VERTICAL_GRID_SECTION_COUNT-1;
        float[]      lines = new float[4 * j];
        float        x;

        for (int i = 0; i < j; i++) {
            // Only interior lines are made: i+1 runs from 1 to 6 of 7 sections, so no line sits on
            // either edge of the plotted width.
            x = gridPaddingLeft + (viewWidth - gridPaddingLeft - gridPaddingRight) / VERTICAL_GRID_SECTION_COUNT * (i + 1);
            lines[i * 4 + 0] = x;
            lines[i * 4 + 1] = 0;
            lines[i * 4 + 2] = x;
            lines[i * 4 + 3] = viewHeight;
        }
        return lines;
    }


    private void drawGrid(Canvas canvas) {
        Double       maxValue=1.0;
        Double       minValue=-1.0;
        Double       increasingValue=(maxValue-minValue)/HORIZONTAL_GRID_SECTION_COUNT;
        float        x,y;
        String       valueString, timeString;
        DecimalFormat df1=new DecimalFormat("#.#");//1 decimal place
        DecimalFormat df0=new DecimalFormat("#");//0 decimal place

        for(int i=0;i<horizontalGrids.length;i=i+4){
            path.reset();
            path.moveTo(horizontalGrids[i+0],horizontalGrids[i+1]);
            path.lineTo(horizontalGrids[i+2],horizontalGrids[i+3]);
            canvas.drawPath(path, gridPaint);
            // i/4 is the line index, so labels step 1.0, 0.5, 0, -0.5, -1.0 from the top down.
            valueString=df1.format(maxValue-increasingValue*i/4);
            // Centers the label in the left padding; the y offset moves the baseline down by 40%
            // of the 12dp text size so the text sits close to its line.
            x=(gridPaddingLeft-gridTextPaint.measureText(valueString))/2;
            y=horizontalGrids[i+1]+12*displayDensity/2*0.8f;
            canvas.drawText(valueString,x,y,gridTextPaint);
        }

        for(int i=0;i<verticalGrids.length;i=i+4){
            path.reset();
            path.moveTo(verticalGrids[i+0],verticalGrids[i+1]);
            // Lines stop 20dp short of the bottom to leave room for the time label, which is drawn
            // with its baseline at the view bottom.
            path.lineTo(verticalGrids[i+2],verticalGrids[i+3]-20*displayDensity);
            canvas.drawPath(path, gridPaint);
            // The window's duration in ms is split into seven sections; for example, 700 samples
            // at 44100 Hz give 15.87 ms, so the first label is 2.27 rounded to "2ms".
            timeString=df0.format((float) (lastPointIndex-firstPointIndex)/sampleRate*1000/VERTICAL_GRID_SECTION_COUNT*(i/4+1))+"ms";
            x=verticalGrids[i]-gridTextPaint.measureText(timeString)/2;
            y=verticalGrids[i+3];
            canvas.drawText(timeString,x,y,gridTextPaint);
        }
    }


    private void drawPath(Canvas canvas){
        if(data==null||data.length<=0){
            return;
        }
        path.reset();
        float           x,y;

        x=valueToPixel(firstPointIndex,firstPointIndex,lastPointIndex,viewWidth-wavePaddingLeft-wavePaddingRight)+wavePaddingLeft;
        // Scaled samples map from the short range onto the wave area's height and are flipped
        // because canvas y grows downward, so sample 0 lands near the middle. Scaled values beyond
        // the short range fall outside the padded area.
        y=viewHeight-valueToPixel(amplitudeScaling*data[firstPointIndex],SHORT_MIN,SHORT_MAX,viewHeight-wavePaddingTop-wavePaddingBottom)-wavePaddingBottom;
        path.moveTo(x, y);
        // Runs to the end of data, not to lastPointIndex.
        for(int i=firstPointIndex+1;i<data.length;i++){
            x=valueToPixel(i,firstPointIndex,lastPointIndex,viewWidth-wavePaddingLeft-wavePaddingRight)+wavePaddingLeft;
            y=viewHeight-valueToPixel(amplitudeScaling*data[i],SHORT_MIN,SHORT_MAX,viewHeight-wavePaddingTop-wavePaddingBottom)-wavePaddingBottom;
            path.lineTo(x, y);
        }
        canvas.drawPath(path, wavePathPaint);
    }


    /**
     * Maps a value in [minValue, maxValue] linearly onto [0, maxPixel].
     */
    private float valueToPixel(float value,float minValue,float maxValue,float maxPixel){
        // For example, value 375 in [50, 750] with maxPixel 660 gives 325/700*660 ≈ 306.4.
        return (value-minValue)/(maxValue-minValue)*maxPixel;
    }
}
