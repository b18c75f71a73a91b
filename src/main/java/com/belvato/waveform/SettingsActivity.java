/*
 * Lets the user pick one of seven colour themes and stores the choice under the "theme" key in the
 * package-named preference file that MainActivity reads. onResume ticks the checkbox of the saved
 * theme. Tapping a theme card unticks every box, ticks its own, saves the name and closes the
 * screen, and MainActivity picks up the new value when it resumes.
 */
package com.belvato.waveform;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Every theme checkbox, so a tap can clear them all before ticking one.
     */
    List<Integer> checkboxIDList;
    /**
     * The last theme name loaded in onResume or stored by a tap.
     */
    String selectedTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        hideSystemUI();

        checkboxIDList = new ArrayList<Integer>();
        checkboxIDList.add(R.id.checkBoxDefault);
        checkboxIDList.add(R.id.checkBoxOcean);
        checkboxIDList.add(R.id.checkBoxFire);
        checkboxIDList.add(R.id.checkBoxGold);
        checkboxIDList.add(R.id.checkBoxCocktail);
        checkboxIDList.add(R.id.checkBoxTropical);
        checkboxIDList.add(R.id.checkBoxBlack);
    }

    @Override
    protected void onResume(){
        super.onResume();

        String loadedTheme = loadTheme();
        CheckBox checkBox;
        // An unknown stored name ticks the default box and sets selectedTheme to "default", but
        // the stored value is left unchanged.
        if (loadedTheme.equals("default")) {
            checkBox = findViewById(R.id.checkBoxDefault);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("ocean")) {
            checkBox = findViewById(R.id.checkBoxOcean);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("fire")) {
            checkBox = findViewById(R.id.checkBoxFire);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("gold")) {
            checkBox = findViewById(R.id.checkBoxGold);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("cocktail")) {
            checkBox = findViewById(R.id.checkBoxCocktail);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("tropical")) {
            checkBox = findViewById(R.id.checkBoxTropical);
            checkBox.setChecked(true);
        }
        else if (loadedTheme.equals("black")) {
            checkBox = findViewById(R.id.checkBoxBlack);
            checkBox.setChecked(true);
        } else {
            checkBox = findViewById(R.id.checkBoxDefault);
            checkBox.setChecked(true);
            loadedTheme = "default";
        }
        selectedTheme = loadedTheme;
    }

    private void hideSystemUI() {
        // This snippet hides the system bars.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Keep the app in immersive mode.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    /**
     * Closes without changing the stored theme.
     */
    public void backButton(View view) {
        this.finish();
    }

    public void themeCardOnClick(View view) {
        // Clearing every box first keeps at most one ticked.
        for (Integer id : checkboxIDList) {
            ((CheckBox) findViewById(id)).setChecked(false);
        }

        // A view id that matches no card falls back to "default".
        if (view.getId() == R.id.defaultCard) {
            storeTheme("default");
            ((CheckBox) findViewById(R.id.checkBoxDefault)).setChecked(true);
        }
        else if (view.getId() == R.id.oceanCard) {
            storeTheme("ocean");
            ((CheckBox) findViewById(R.id.checkBoxOcean)).setChecked(true);
        }
        else if (view.getId() == R.id.fireCard) {
            storeTheme("fire");
            ((CheckBox) findViewById(R.id.checkBoxFire)).setChecked(true);
        }
        else if (view.getId() == R.id.goldCard) {
            storeTheme("gold");
            ((CheckBox) findViewById(R.id.checkBoxGold)).setChecked(true);
        }
        else if (view.getId() == R.id.cocktailCard) {
            storeTheme("cocktail");
            ((CheckBox) findViewById(R.id.checkBoxCocktail)).setChecked(true);
        }
        else if (view.getId() == R.id.tropicalCard) {
            storeTheme("tropical");
            ((CheckBox) findViewById(R.id.checkBoxTropical)).setChecked(true);
        }
        else if (view.getId() == R.id.blackCard) {
            storeTheme("black");
            ((CheckBox) findViewById(R.id.checkBoxBlack)).setChecked(true);
        } else {
            storeTheme("default");
            ((CheckBox) findViewById(R.id.checkBoxDefault)).setChecked(true);
        }
        // apply() updates the in-memory preferences at once, so MainActivity's onResume reads the
        // new theme even before the disk write ends.
        finish();
    }

    private void storeTheme(String themeName){
        // Keeps the field in step with what was just written to preferences.
        selectedTheme = themeName;
        SharedPreferences shared = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        shared.edit().putString("theme", themeName).apply();
    }

    private String loadTheme(){
        SharedPreferences shared = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        return shared.getString("theme", "default");
    }
}
