/*
 * Builds SettingsActivity through Robolectric. Checks that clicking a theme card stores its name
 * under key theme in the package's preferences, ticks only that card's box and finishes. Also
 * checks that a preview carries its theme's gradient and that the back button finishes the
 * activity.
 */
package com.belvato.waveform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsActivity, the theme picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * All seven theme boxes, so the loop can check that exactly one is ticked.
     */
    private static final int[] CHECKBOXES = {R.id.checkBoxDefault, R.id.checkBoxOcean, R.id.checkBoxFire,
            R.id.checkBoxGold, R.id.checkBoxCocktail, R.id.checkBoxTropical, R.id.checkBoxBlack};

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cardStoresItsThemeAndChecksOnlyItsBox() {
        // gold is stored first, so the start must tick gold and the ocean click is shown to move
        // the tick.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("theme", "gold").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxGold)).isChecked());

        settings.findViewById(R.id.oceanCard).performClick();

        assertEquals("ocean", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("theme", null));
        for (int id : CHECKBOXES) {
            assertEquals(id == R.id.checkBoxOcean, ((CheckBox) settings.findViewById(id)).isChecked());
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backButtonReturnsAndPreviewsShowTheirThemesGradient() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preview is the card's first child, and its gradient fields are read directly.
        WavePreview fire = (WavePreview) ((android.view.ViewGroup) settings.findViewById(R.id.fireCard)).getChildAt(0);
        assertEquals(app.getColor(R.color.gradientFireStart), fire.backgroundColorStart);
        assertEquals(app.getColor(R.color.gradientFireEnd), fire.backgroundColorEnd);

        // Not finishing before the click proves the back button is what finishes it.
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.backButton).performClick();
        assertTrue(settings.isFinishing());
    }
}
