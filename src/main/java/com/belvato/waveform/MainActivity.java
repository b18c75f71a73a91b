/*
 * Shows a live microphone waveform and, in the free version, a banner ad behind a consent check,
 * plus an in-app purchase that removes the ad. onCreate chooses the paid or free UI from
 * AdsSettingManager and asks for RECORD_AUDIO. The permission result builds and starts a 16-bit
 * mono AudioRecord. A PullingThread started in onResume reads one frame per pass from that
 * recorder and hands it to WaveformView, along with the run, freeze and amplitude settings the
 * buttons change on the UI thread. onStop halts thread and recorder, onResume restarts them, and
 * the theme chosen in SettingsActivity is read from preferences on each create and resume.
 */
package com.belvato.waveform;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvato.waveform.Lib.BillingManager;
import com.belvato.waveform.Lib.BillingManagerListener;
import com.belvato.waveform.Models.AdsSettingManager;
import com.belvato.waveform.Models.Constants;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the BillingManagerListener, so purchase results come back to purchaseFlowStateListener.
 */
public class MainActivity extends AppCompatActivity implements BillingManagerListener {

    // request code for the RECORD_AUDIO permission request
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 1;
    /**
     * Frames per second; each frame holds sampleRate / FPS samples, e.g. 44100 / 25 = 1764.
     */
    private static int FPS = 25;
    private static int SAMPLE_RATE_44K = 44100;
    private static int SAMPLE_RATE_48K = 48000;
    private static int SAMPLE_RATE_22K = 22050;
    private final String permissions[] = {Manifest.permission.RECORD_AUDIO};
    private BillingManager billingManager = null;
    /**
     * Set from the ad callback and read during layout, so the waveform is pushed down only once a
     * banner has actually loaded.
     */
    private AtomicBoolean isBannerAdLoaded = new AtomicBoolean(false);
    /**
     * Passed to both the recorder and PullingThread, so the two agree on frame length.
     */
    private int sampleRate = SAMPLE_RATE_44K;
    private WaveformView waveformView;
    private PullingThread audioPullingThread;
    /**
     * Written on the UI thread and read by PullingThread, hence volatile. It is null until
     * permission is granted and recording starts, and is set back to null after a failure.
     */
    private volatile AudioRecord audioRecord;
    /**
     * Toggled by the run button and read by PullingThread on every pass.
     */
    private boolean runningWave = false;
    /**
     * Toggled by the freeze button and reset to false on every resume.
     */
    private boolean freezeWave = false;
    /**
     * Kept between 1 and 10 and changed in steps of 2 by the amplitude buttons.
     */
    private int amplitudeScaling = 1;
    /**
     * Held in a field so the form's own listener can call show() on it once loaded; a local
     * variable could not be used inside the builder chain that creates it.
     */
    private ConsentForm form;
    private AdsSettingManager adsSettingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setStatusBarColor();
        applyTheme();

        adsSettingManager = AdsSettingManager.getInstance(this);
        View purchaseButton = findViewById(R.id.purchaseButton);
        View settingsButton = findViewById(R.id.settingsButton);

        isBannerAdLoaded.set(false);

        // Paid users get the settings button and skip billing, consent and ads; free users get the
        // purchase button and the ads flow.
        if (adsSettingManager.getPaidVersion()) {
            settingsButton.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.GONE);
        } else {
            settingsButton.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);

            billingManager = BillingManager.getInstance(this, this);

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            startConsentAndAdsFlow();
        }

        // Recording starts only in onRequestPermissionsResult, so a recorder exists only after
        // this request comes back granted.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);

        waveformView = findViewById(R.id.waveformViewer);

        // Not started here; onResume finds it not alive and starts a fresh instance in its place.
        audioPullingThread = new PullingThread(sampleRate, FPS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            boolean permissionToRecordAccepted = false;
            try {
                permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                // grantResults can be empty when the request was interrupted
            }

            if (!permissionToRecordAccepted) {
                Toast.makeText(this, "App can't work without microphone permission.", Toast.LENGTH_LONG).show();
                audioRecord = null;
                return;
            }
            // initializeAudioRecorder returns null if permission is missing, in which case
            // startRecording throws and the catch below resets the field to null.
            audioRecord = initializeAudioRecorder(sampleRate, FPS);
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                Toast.makeText(this, "Sorry, something went wrong.", Toast.LENGTH_LONG).show();
                audioRecord = null;
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
        freezeWave = false;

        try {
            // audioRecord is null before permission is granted; the exception is swallowed so
            // resume still starts the thread, which keeps looping until a recorder exists.
            audioRecord.startRecording();
        } catch (Exception e) {
        }

        // A Java Thread cannot be started twice, so after onStop has ended the old one a new
        // instance is made.
        if (!audioPullingThread.isAlive()) {
            audioPullingThread = new PullingThread(sampleRate, FPS);
            audioPullingThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only clears the flag; the thread exits after finishing its current pass.
        audioPullingThread.stopRunning();
        if (audioRecord != null) {
            audioRecord.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recorder holds the microphone until it is released, so it goes with the activity;
        // a recreated activity makes its own.
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureUILayoutBasedOnWindowSizeAndAdsState();
    }

    /**
     * Returns null without RECORD_AUDIO permission. bufferSize is in bytes: one frame of 16-bit
     * mono, e.g. 44100 / 25 = 1764 samples × 2 = 3528 bytes, or the device's minimum if larger.
     */
    private AudioRecord initializeAudioRecorder(int sampleRate, int fps) {
        int bufferSize = Math.max((sampleRate / fps) * 2, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are cleared when the user reveals the bars, so they are set again
        // whenever focus returns.
        if (hasFocus) hideSystemUI();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity; it only hides the bars again.
        hideSystemUI();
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

    private void setStatusBarColor() {
        Window window = this.getWindow();
        // Ensure the status bar is transparent
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Called from both onCreate and onResume so a theme picked in SettingsActivity shows on
     * return. Any stored value other than the six names gets the default colour and background.
     */
    private void applyTheme() {
        String selectedTheme = loadTheme();
        int backgroundDrawableId;
        int textColor;
        if (selectedTheme.equals("ocean")) {
            textColor = getResources().getColor(R.color.TextColorOcean);
            backgroundDrawableId = R.drawable.background_ocean;
        } else if (selectedTheme.equals("fire")) {
            textColor = getResources().getColor(R.color.TextColorFire);
            backgroundDrawableId = R.drawable.background_fire;
        } else if (selectedTheme.equals("gold")) {
            textColor = getResources().getColor(R.color.TextColorGold);
            backgroundDrawableId = R.drawable.background_gold;
        } else if (selectedTheme.equals("cocktail")) {
            textColor = getResources().getColor(R.color.TextColorCocktail);
            backgroundDrawableId = R.drawable.background_cocktail;
        } else if (selectedTheme.equals("tropical")) {
            textColor = getResources().getColor(R.color.TextColorTropical);
            backgroundDrawableId = R.drawable.background_tropical;
        } else if (selectedTheme.equals("black")) {
            textColor = getResources().getColor(R.color.TextColorBlack);
            backgroundDrawableId = R.drawable.background_black;
        } else {
            textColor = getResources().getColor(R.color.TextColorDefault);
            backgroundDrawableId = R.drawable.background;
        }

        ConstraintLayout backgroundLayout = findViewById(R.id.mainLayout);

        Button runButton = findViewById(R.id.runButton);
        Button freezeButton = findViewById(R.id.freezeButton);
        Button amplitudeUpButton = findViewById(R.id.amplitudeUpButton);
        Button amplitudeDownButton = findViewById(R.id.amplitudeDownButton);
        Button settingsButton = findViewById(R.id.settingsButton);
        backgroundLayout.setBackground(ContextCompat.getDrawable(this, backgroundDrawableId));
        runButton.setTextColor(textColor);
        freezeButton.setTextColor(textColor);
        amplitudeUpButton.setTextColor(textColor);
        amplitudeDownButton.setTextColor(textColor);
        settingsButton.setTextColor(textColor);
    }

    private String loadTheme() {
        // Same preference file and key that SettingsActivity writes; a missing value gives
        // "default".
        SharedPreferences shared = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        return shared.getString("theme", "default");
    }

    public void runButtonOnClick(View view) {
        runningWave = !runningWave;
    }

    public void freezeButtonOnClick(View view) {
        freezeWave = !freezeWave;
    }

    public void amplitudeUpOnClick(View view) {
        // Presses step 1, 3, 5, 7, 9 and then 10, since 11 is clamped.
        amplitudeScaling += 2;
        if (amplitudeScaling > 10) amplitudeScaling = 10;
    }

    public void amplitudeDownOnClick(View view) {
        // Presses step 10, 8, 6, 4, 2 and then 1, since 0 is clamped.
        amplitudeScaling -= 2;
        if (amplitudeScaling < 1) amplitudeScaling = 1;
    }

    public void settingsOnClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void purchaseButtonOnClick(View view) {
        // billingManager is created only in the free branch of onCreate, which is also the only
        // branch that shows this button.
        if (billingManager.purchaseFlow_start() == BillingManager.PF_NETWORK_ERROR) {
            Toast.makeText(this, "Unable to connect to Play Store.", Toast.LENGTH_LONG).show();
        }
    }

    private void startConsentAndAdsFlow() {
        ConsentForm consentForm = getConsentForm();
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {Constants.PUBLISHER_ID};
        // In the EEA or an unknown location with no recorded choice, the form is loaded and shown
        // first and the banner waits until it closes. Every other outcome loads the banner
        // straight away with the status given.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        consentForm.load();
                    } else {
                        loadBannerAds(consentStatus);
                    }
                } else {
                    loadBannerAds(consentStatus);
                }
            }

            // On failure no banner is loaded, so the layout keeps its zero top margin.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    private ConsentForm getConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/privacy_android.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Showing a dialog on a finishing activity can fail, so it is skipped
                        // then.
                        if (!isFinishing()) {
                            form.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The status chosen in the form decides whether the ad request is
                        // personalized.
                        loadBannerAds(consentStatus);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // load() is called from the consent info update, not here
        return form;
    }

    private void loadBannerAds(ConsentStatus consentStatus) {
        // Each call adds a new AdView to this wrapper.
        FrameLayout frameLayout = findViewById(R.id.adaptiveAdWrapper);
        AdView adView = new AdView(this);
        frameLayout.addView(adView);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(Constants.BANNER_MAIN_ID);

        AdRequest adRequest = new AdRequest.Builder().build();
        // For NON_PERSONALIZED the request is rebuilt with the "npa" extra set to "1" for the
        // AdMob adapter; other statuses use the plain request.
        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isBannerAdLoaded.set(true);
                // Layout changes must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        configureUILayoutBasedOnWindowSizeAndAdsState();
                    }
                });
            }
        });
    }

    /**
     * On narrow windows (under 500 dp wide) with a loaded banner, the waveform gets a 50 dp top
     * margin so the 50 dp high banner does not cover it, e.g. 100 px at density 2.0; otherwise the
     * margin is 0. Rerun after an ad loads and on every configuration change.
     */
    private void configureUILayoutBasedOnWindowSizeAndAdsState() {
        ConstraintLayout waveformWrapper = findViewById(R.id.waveformViewWrapper);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) waveformWrapper.getLayoutParams();
        Configuration configuration = getResources().getConfiguration();
        // screenWidthDp and screenHeightDp indicate approximation of the width and height, in dp,
        // that are available to your application to render its UI given the current device state
        if (configuration.screenWidthDp < 500 && isBannerAdLoaded.get()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int dpValue = (int) (50 * metrics.density);
            params.topMargin = dpValue;
        } else {
            params.topMargin = 0;
        }
        waveformWrapper.setLayoutParams(params);
    }


    @Override
    public void purchaseFlowStateListener(int state) {
        if (state == BillingManager.PF_NETWORK_ERROR) {
            Toast.makeText(this, "Unable to connect to Play Store.", Toast.LENGTH_SHORT).show();
        } else if (state == BillingManager.PF_UNEXPECTED_ERROR) {
            Toast.makeText(this, "Sorry. Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
        } else if (state == BillingManager.PF_USER_CANCELED_PURCHASE) {
            // do nothing, user intend to cancel purchase anyway
        } else if (state == BillingManager.PF_NEW_PURCHASE_PENDING) {
            Toast.makeText(this, "Purchase pending. If it fails, a refund will be issued.", Toast.LENGTH_LONG).show();
        } else if (state == BillingManager.PF_NEW_PURCHASE_SUCCESS) {
            Toast.makeText(this, "Purchase successful. Thank you for your support!", Toast.LENGTH_LONG).show();
            enablePaidVersion();
        } else if (state == BillingManager.PF_PREVIOUS_PURCHASE_RESTORED) {
            Toast.makeText(this, "Previous purchase found, restoring paid version...", Toast.LENGTH_SHORT).show();
            // restore the paid version UI for this session. Next time app reruns OnCreate, it will check AdsSettingManager for paid version
            enablePaidVersion();
        }
    }

    /**
     * The stored flag makes the onCreate run by recreate() take the paid branch, which hides the
     * purchase button and skips ads.
     */
    private void enablePaidVersion() {
        // set paid version state in adsSettingManager
        adsSettingManager.setPaidVersion(true);
        // recreate the activity to set for paid version
        recreate();
    }

    /**
     * Reads the recorder on its own thread and feeds each frame, or a held copy while frozen, to
     * the view. bufferSize here counts samples, not bytes.
     */
    public class PullingThread extends Thread {
        private int bufferSize;
        private volatile boolean running = true;
        private short[] data;
        private short[] frozenData;

        public PullingThread(int sampleRate, int fps) {
            bufferSize = sampleRate / fps;
            data = new short[bufferSize];
        }

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                // Read once a pass, so a press during the pass can't hand the view a frozen frame
                // that was never taken.
                boolean freeze = freezeWave;
                // Before permission is granted the loop spins until audioRecord is set.
                if (audioRecord == null) {
                    continue;
                }

                // This read blocks until the frame is filled, which paces the loop at about FPS
                // passes per second.
                audioRecord.read(data, 0, bufferSize);

                // data is overwritten by the next read, so the frozen frame must be a copy. It is
                // taken once when freezing starts and dropped when it ends, so the next freeze
                // takes a new one.
                if (frozenData == null && freeze) {
                    frozenData = data.clone();
                }

                if (frozenData != null && !freeze) {
                    frozenData = null;
                }

                if (!freeze) {
                    // runningWave is inverted before being passed.
                    waveformView.assignedData(data, !runningWave, sampleRate, amplitudeScaling);
                } else {
                    waveformView.assignedData(frozenData, !runningWave, sampleRate, amplitudeScaling);
                }
            }
        }
    }
}
