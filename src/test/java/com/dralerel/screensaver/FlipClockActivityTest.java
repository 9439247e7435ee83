/*
 * Drives the clock activity that the package's launch intent opens and checks how it answers keys,
 * touches and the passing of time. Each test gets a fresh activity from open(), which takes the
 * FlipClockView out of the window and reaches its private cards array by reflection, so tests can
 * set and read each card's text, prev, flip and anim directly. Time moves only when idle()
 * advances the main looper, so ticks and flip animations run on the test's schedule rather than
 * the wall clock.
 */
package com.dralerel.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The clock as the launch intent opens it: keys, ticking and double-tap. */
@RunWith(RobolectricTestRunner.class)
public class FlipClockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private FlipClockView clock;
    /**
     * The tests treat index 0 as hours, 1 as minutes and 2 as seconds, the order now() returns.
     */
    private FlipCard[] cards;

    @Before public void open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(FlipClockDream.MainActivity.class, launch).setup().get();
        clock = (FlipClockView) FlipClockStartsTest.clockIn(activity.getWindow());
        cards = ReflectionHelpers.getField(clock, "cards");
    }

    @Test public void backCenterMenuAndEscapeOpenTheLauncherAndStayOpen() {
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_MENU, 111}) {
            // Key down must start nothing; only the matching key up starts the launcher and
            // reports the event as handled.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertLauncherStarted();
        }
        // onBackPressed is checked on its own: it must start the launcher yet leave the activity
        // running.
        activity.onBackPressed();
        assertLauncherStarted();
        assertFalse(activity.isFinishing());

        // A key outside the handled set starts nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void hoursAndMinutesFlipToTheTimeWhileSecondsSnap() {
        // "99" is a value no clock shows, so every card visibly changes on the next tick.
        for (FlipCard card : cards) card.text = "99";
        // The time is read on both sides of the idle because a real second may pass in between, so
        // each card may match either reading.
        List<String> before = now();
        idle(300);
        List<String> after = now();
        for (int i = 0; i < 3; i++) {
            String text = cards[i].text;
            assertTrue(text, text.equals(before.get(i)) || text.equals(after.get(i)));
        }
        // Hours and minutes start a flip from the old "99" and hold an animation, while seconds
        // change with none and keep an empty prev.
        for (int i = 0; i < 2; i++) {
            assertEquals("99", cards[i].prev);
            assertNotNull(cards[i].anim);
        }
        assertNull(cards[2].anim);
        assertEquals("", cards[2].prev);

        // A further second lets the started flips finish at flip 1.
        idle(1000);
        for (int i = 0; i < 2; i++) {
            assertEquals(1f, cards[i].flip, 0f);
            assertFalse(cards[i].animating());
        }
    }

    @Test public void theOldDigitStaysBelowWhileTheTopFoldsDown() {
        // With the flip a quarter done, the old "12" must be drawn twice and the new "13" not yet
        // at all.
        cards[0].prev = "12";
        cards[0].text = "13";
        cards[0].flip = 0.25f;
        // Minutes and seconds show "00" so no other card draws "12" or "13" and skews the count.
        cards[1].text = cards[2].text = "00";
        Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        clock.draw(canvas);
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertEquals(2, Collections.frequency(drawn, "12"));
        assertFalse(drawn.contains("13"));
    }

    @Test public void detachingStopsTheTicking() {
        ((ViewGroup) clock.getParent()).removeView(clock);
        cards[2].text = "99";
        idle(1000);
        assertEquals("99", cards[2].text);
    }

    @Test public void doubleTapOpensTheLauncherButASingleTapDoesNot() {
        // One tap followed by more than the double-tap timeout counts only as a single tap.
        tap(SystemClock.uptimeMillis());
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
        assertNull(shadowOf(app).getNextStartedActivity());

        doubleTap();
        assertLauncherStarted();
    }

    @Test public void aLauncherThatIsNotInstalledIsSwallowed() {
        // checkActivities makes a start fail when the component doesn't resolve, so the activity
        // must catch that, start nothing and stay open.
        shadowOf(app).checkActivities(true);
        doubleTap();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private void assertLauncherStarted() {
        // Each call consumes one recorded start, so a leftover start shows up in a later
        // assertNull.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.tcl.cyberui/com.tcl.cyberui.MainActivity",
                started.getComponent().flattenToString());
        // The launcher opens in a new task that is reset if one already exists.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                started.getFlags());
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        tap(t);
        // The second down comes 100 ms after the first, inside the double-tap timeout.
        tap(t + 100);
    }

    private void tap(long downTime) {
        // Down and up share one position and are 50 ms apart, so together they form a tap.
        clock.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, 100, 100, 0));
        clock.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50,
                MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static void idle(long millis) {
        // Runs every posted tick and animation frame that falls due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Two-digit fields as the cards show them; 9:05:07 gives "09", "05", "07".
     */
    private static List<String> now() {
        Calendar cal = Calendar.getInstance();
        return Arrays.asList(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)),
                String.format("%02d", cal.get(Calendar.MINUTE)),
                String.format("%02d", cal.get(Calendar.SECOND)));
    }
}
