package com.dralerel.screensaver;

import android.app.Activity;
import android.os.Bundle;
import android.service.dreams.DreamService;
import android.view.KeyEvent;

/**
 * Screen saver entry. Hosts the shared {@link FlipClockView}.
 */
public class FlipClockDream extends DreamService {
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Non-interactive: any input ends the dream instead of reaching the view.
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        // A fresh view per attach. Its ticker starts once the view itself is attached.
        setContentView(new FlipClockView(this));
    }

    /**
     * A plain Activity that shows the same flip clock.
     */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FlipClockView(this));
        }

        // Back / Center / Menu / Escape return to the TCL launcher instead of finishing.
        @Override
        public void onBackPressed() {
            FlipClockView.openTclLauncher(this);
            // Intentionally NOT calling super.onBackPressed()
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Acts on key release only. The matching key-down still goes to super.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int k = event.getKeyCode();
                if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_DPAD_CENTER
                        || k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_ESCAPE) {
                    FlipClockView.openTclLauncher(this);
                    // Returning true stops the release from reaching default handling, so the
                    // activity stays open underneath.
                    return true; // consume
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
