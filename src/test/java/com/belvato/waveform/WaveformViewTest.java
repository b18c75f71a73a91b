/*
 * Checks WaveformView's trigger point and grid labels directly on a view built from the
 * application context, without an activity.
 */
package com.belvato.waveform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Arrays;

/** The rules WaveformView's trace and grid rest on. */
@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {
    private final WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());

    @Test
    public void triggerStartsAtFirstSampleWithinOnePercentOfFirstPartitionsLow() {
        short[] data = new short[80];
        Arrays.fill(data, (short) 500);
        // The low is -1000, and one percent above it is -990. Index 2 (-989) misses and index 3
        // (-990) is the first at or below it, so the trace starts at 3.
        data[2] = -989;
        data[3] = -990;
        data[5] = -1000;
        view.assignedData(data, true, 44100, 1);
        assertEquals(3, (int) MainActivityTest.get(view, "firstPointIndex"));

        // A frame with nothing at or below 0.99 of its low level keeps the last start.
        Arrays.fill(data, (short) 500);
        // All samples are 500, so the level is 495 and no sample reaches it; 3 stays.
        view.assignedData(data, true, 44100, 1);
        assertEquals(3, (int) MainActivityTest.get(view, "firstPointIndex"));
    }

    @Test
    public void gridLabelsShowAmplitudeAndTimeOfTheSpan() {
        // 8003 silent samples at 44100 Hz span about 181.5 ms. The expected time labels are that
        // span's eighths rounded to whole ms, e.g. 22.7 gives 23.
        view.assignedData(new short[8003], false, 44100, 1);
        view.layout(0, 0, 700, 400);
        Canvas canvas = new Canvas();
        view.draw(canvas);

        // The legacy canvas shadow records each drawn text in call order.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        String[] labels = new String[drawn.getTextHistoryCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = drawn.getDrawnTextEvent(i).text;
        }
        assertEquals(Arrays.asList("1", "0.5", "0", "-0.5", "-1",
                "23ms", "45ms", "68ms", "91ms", "113ms", "136ms"), Arrays.asList(labels));
    }
}
