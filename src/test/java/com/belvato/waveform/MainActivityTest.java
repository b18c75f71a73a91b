/*
 * Starts MainActivity through Robolectric's lifecycle and checks, one test per behaviour, the free
 * and paid screens, the permission answer, live drawing from a scripted microphone, the run,
 * freeze and amplitude buttons, purchase, and consent with banner. Before each test both
 * singletons are reset by reflection and the held purchases are cleared. Every activity from
 * startController is stopped after the test. microphone installs the source the recorder reads,
 * waitFor polls while running the main looper, and get reads private fields; WaveformViewTest uses
 * get too.
 */
package com.belvato.waveform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;
import com.belvato.waveform.Lib.BillingManager;
import com.belvato.waveform.Models.AdsSettingManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/** MainActivity started as Android starts it: one test for each thing it does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 44100 / 25 = 1764 samples, which is 40 ms at 44.1 kHz, the same 40 ms each scripted read
     * sleeps. readInShortArray copies size samples out of such a frame, so a read asking for more
     * than 1764 would throw IndexOutOfBoundsException.
     */
    private static final int FRAME = 44100 / 25;

    /**
     * Each controller from startController lands here so stopActivities can stop it. Stopping is
     * what ends the reading thread, as liveFramesAreDrawnAndStopWithTheActivity shows.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Both managers keep their instance in a private static field named singleton, and the held
     * purchases are static too, so without this reset state from one test would reach the next.
     */
    @Before
    public void resetSingletons() throws Exception {
        set(BillingManager.class, "singleton", null);
        set(AdsSettingManager.class, "singleton", null);
        TestPurchases.clear();
    }

    @After
    public void stopActivities() {
        for (ActivityController<MainActivity> controller : controllers) {
            controller.pause().stop();
        }
    }

    @Test
    public void startShowsFreeScreenAndAsksForMicrophone() {
        // The theme lives under key theme in the preferences file named after the package. With
        // fire stored, the run button must show TextColorFire.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("theme", "fire").commit();
        MainActivity activity = start();

        // Free version: the purchase button shows and the settings button is gone.
        // paidVersionOpensSettingsAndAppliesThemeOnResume checks the reverse.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsButton).getVisibility());
        assertEquals(app.getColor(R.color.TextColorFire), ((Button) activity.findViewById(R.id.runButton)).getCurrentTextColor());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        View decorView = activity.getWindow().getDecorView();
        // The flags are cleared first, so the next assertion proves onBackPressed set fullscreen
        // again rather than it being left over from start. Back must also not finish the activity.
        decorView.setSystemUiVisibility(0);
        activity.onBackPressed();
        assertTrue((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertFalse(activity.isFinishing());
        decorView.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void permissionAnswerStartsRecordingOrTellsWhy() throws Exception {
        MainActivity refused = start();
        answerPermission(refused, PackageManager.PERMISSION_DENIED);
        assertEquals("App can't work without microphone permission.", ShadowToast.getTextOfLatestToast());
        assertNull(get(refused, "audioRecord"));

        // Granted in the answer but not held: no recorder can be made, so starting it fails.
        MainActivity failed = start();
        answerPermission(failed, PackageManager.PERMISSION_GRANTED);
        assertEquals("Sorry, something went wrong.", ShadowToast.getTextOfLatestToast());

        MainActivity granted = start();
        grantMicrophone(granted);
        AudioRecord record = (AudioRecord) get(granted, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        assertEquals(44100, record.getSampleRate());
        assertEquals(1, record.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, record.getAudioFormat());
        // The recorder must be 44.1 kHz, mono, 16-bit PCM. Its buffer, read from AudioRecord's
        // private mNativeBufferSizeInBytes, must be at least the minimum the device reports for
        // that format.
        assertTrue("the buffer holds the device's minimum", (int) get(record, "mNativeBufferSizeInBytes")
                >= AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveFramesAreDrawnAndStopWithTheActivity() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Each read returns a flat frame at 8000 and counts itself, so reads shows whether reading
        // goes on.
        microphone(n -> {
            reads.incrementAndGet();
            return frame(8000);
        });
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        grantMicrophone(activity);
        WaveformView view = activity.findViewById(R.id.waveformViewer);
        waitFor(() -> get(view, "data") != null);

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        boolean traced = false;
        // A flat level draws a horizontal trace, so the middle column must hold at least one pixel
        // of waveColor.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            traced |= bitmap.getPixel(bitmap.getWidth() / 2, y) == app.getColor(R.color.waveColor);
        }
        assertTrue("the trace is drawn", traced);

        controller.pause().stop();
        Thread thread = (Thread) get(activity, "audioPullingThread");
        // join waits at most 2 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        thread.join(2000);
        assertFalse("reading stops", thread.isAlive());
        AudioRecord record = (AudioRecord) get(activity, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());

        // The same AudioRecord object must record again after start and resume, and the read count
        // must rise past its value at resume.
        controller.start().resume();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        int before = reads.get();
        waitFor(() -> reads.get() > before);
    }

    @Test
    public void runButtonSwitchesTriggeredAndFreeRunningTrace() throws Exception {
        // The frame is flat at 1000 except for one sample of -5000 at index 100, its only low
        // point, so the triggered trace starts there.
        microphone(n -> {
            short[] frame = frame(1000);
            frame[100] = -5000;
            return frame;
        });
        MainActivity activity = start();
        grantMicrophone(activity);
        WaveformView view = activity.findViewById(R.id.waveformViewer);
        waitFor(() -> (int) get(view, "firstPointIndex") == 100);

        activity.findViewById(R.id.runButton).performClick();
        waitFor(() -> (int) get(view, "firstPointIndex") == 0);
    }

    @Test
    public void freezeHoldsTheFrameUntilPressedAgain() throws Exception {
        // Read n returns a frame filled with n, so data[0] tells one read from the next.
        microphone(n -> frame(n));
        MainActivity activity = start();
        grantMicrophone(activity);
        WaveformView view = activity.findViewById(R.id.waveformViewer);
        waitFor(() -> get(view, "data") != null);

        activity.findViewById(R.id.freezeButton).performClick();
        Object thread = get(activity, "audioPullingThread");
        // Once frozen, the view keeps its own array rather than the thread's, so the wait ends
        // when the two differ. Its first sample must then stay put for 200 ms, about five reads at
        // 40 ms each.
        waitFor(() -> get(view, "data") != get(thread, "data"));
        short held = ((short[]) get(view, "data"))[0];
        Thread.sleep(200);
        assertEquals(held, ((short[]) get(view, "data"))[0]);

        activity.findViewById(R.id.freezeButton).performClick();
        waitFor(() -> ((short[]) get(view, "data"))[0] != held);
    }

    @Test
    public void amplitudeStepsAreClamped() throws Exception {
        MainActivity activity = start();
        View up = activity.findViewById(R.id.amplitudeUpButton);
        View down = activity.findViewById(R.id.amplitudeDownButton);
        // Each up press adds 2 and stops at 10 (9, 10, 10). Each down press takes 2 and stops at 1
        // (2, 1, 1).
        int[] upSteps = new int[6];
        for (int i = 0; i < upSteps.length; i++) {
            up.performClick();
            upSteps[i] = (int) get(activity, "amplitudeScaling");
        }
        assertArrayEquals(new int[]{3, 5, 7, 9, 10, 10}, upSteps);
        int[] downSteps = new int[6];
        for (int i = 0; i < downSteps.length; i++) {
            down.performClick();
            downSteps[i] = (int) get(activity, "amplitudeScaling");
        }
        assertArrayEquals(new int[]{8, 6, 4, 2, 1, 1}, downSteps);
    }

    @Test
    public void paidVersionOpensSettingsAndAppliesThemeOnResume() {
        // The paid flag is stored before the activity starts, so it must open as the paid version.
        new AdsSettingManager(app).setPaidVersion(true);
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.purchaseButton).getVisibility());

        activity.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing first and resuming after settings finishes walks the order Android uses when one
        // activity covers another. Resume is where the stored tropical theme must reach the
        // settings button.
        controller.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.tropicalCard).performClick();
        assertTrue(settings.isFinishing());

        controller.resume();
        assertEquals(app.getColor(R.color.TextColorTropical), ((Button) activity.findViewById(R.id.settingsButton)).getCurrentTextColor());
    }

    @Test
    public void purchaseEndsUnpaidWithoutAPurchase() {
        MainActivity activity = start();
        // The billing stub's purchase sheet answers BILLING_UNAVAILABLE, so the flow must end with
        // this toast, the paid flag still false and the purchase button still shown.
        activity.findViewById(R.id.purchaseButton).performClick();
        assertEquals("Sorry. Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(AdsSettingManager.getInstance(app).getPaidVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseButton).getVisibility());
    }

    @Test
    public void purchaseRecreatesThePaidVersion() {
        // A purchased but unacknowledged paid_version is held, so the purchase button must
        // acknowledge it, report success, store the paid flag and bring up the paid screen.
        Purchase purchase = TestPurchases.hold("paid_version", Purchase.PurchaseState.PURCHASED, false);
        microphone(n -> frame(0));
        ActivityController<MainActivity> controller = startController();
        grantMicrophone(controller.get());
        // The recorder is taken before the click. The old activity's recorder must end up
        // released, which leaves it uninitialized.
        AudioRecord record = (AudioRecord) get(controller.get(), "audioRecord");
        controller.get().findViewById(R.id.purchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("the microphone is freed for the new screen", AudioRecord.STATE_UNINITIALIZED, record.getState());

        assertTrue(purchase.isAcknowledged());
        assertTrue(ShadowToast.showedToast("Purchase successful. Thank you for your support!"));
        assertTrue(AdsSettingManager.getInstance(app).getPaidVersion());
        MainActivity paid = controller.get();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.settingsButton).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.purchaseButton).getVisibility());
        assertEquals(0, ((FrameLayout) paid.findViewById(R.id.adaptiveAdWrapper)).getChildCount());
    }

    @Test
    public void consentChoiceLoadsBannerThatPushesWaveformOnNarrowScreens() {
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        // Idling shows the consent form. Its negative button picks non-personalized ads, and
        // idling again lets the banner load.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        FrameLayout wrapper = activity.findViewById(R.id.adaptiveAdWrapper);
        AdView banner = (AdView) wrapper.getChildAt(0);
        // The choice reaches the ad request as npa set to 1 in the AdMob network extras.
        assertEquals("1", banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        View waveform = activity.findViewById(R.id.waveformViewWrapper);
        float density = app.getResources().getDisplayMetrics().density;
        // On a narrow screen the waveform wrapper moves down 50 dp, converted to pixels with the
        // screen density: 100 px at density 2.
        assertEquals((int) (50 * density), ((ConstraintLayout.LayoutParams) waveform.getLayoutParams()).topMargin);

        // The w600dp qualifier makes the screen at least 600 dp wide. Once this arrives through
        // configurationChange, the top margin must drop to 0.
        RuntimeEnvironment.setQualifiers("w600dp");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        assertEquals(0, ((ConstraintLayout.LayoutParams) waveform.getLayoutParams()).topMargin);
    }

    @Test
    public void knownConsentLoadsPlainBannerAtOnce() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AdView banner = (AdView) ((FrameLayout) activity.findViewById(R.id.adaptiveAdWrapper)).getChildAt(0);
        assertNull(banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    private MainActivity start() {
        return startController().get();
    }

    private ActivityController<MainActivity> startController() {
        // visible attaches the window, so views get laid out and receive a nonzero size, which the
        // bitmaps of the drawing test need.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        controllers.add(controller);
        return controller;
    }

    /**
     * Sends the answer straight to onRequestPermissionsResult with the code of the last request.
     * This does not change whether the permission is held.
     */
    private static void answerPermission(MainActivity activity, int result) {
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
    }

    private void grantMicrophone(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** A frame of one level. */
    private static short[] frame(int level) {
        short[] frame = new short[FRAME];
        Arrays.fill(frame, (short) level);
        return frame;
    }

    /** The microphone gives frame n on its n-th read, one frame every 40 ms as a real one does. */
    private static void microphone(IntFunction<short[]> frames) {
        // One counter serves every recorder the provider builds, so the frame number keeps
        // counting across recorders made later.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                System.arraycopy(frames.apply(reads.getAndIncrement()), 0, data, offset, size);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Polls every 10 ms for up to 3 s, running the main looper each round so work the reading
     * thread posts to it gets done. Past the deadline the test fails with timed out.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Package-private so WaveformViewTest can use it. getDeclaredField looks only at the object's
     * own runtime class, so a field declared in a superclass gives an AssertionError.
     */
    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
