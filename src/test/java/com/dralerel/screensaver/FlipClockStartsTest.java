/*
 * Creates each of the app's entry points as the platform would from the manifest, namely the
 * launch activity, the dream service and the overlay service, and checks the window settings each
 * uses. Each test draws the FlipClockView it finds at 1920x1080 and writes a PNG under
 * target/screens, so a run also leaves a picture of every start. Native graphics mode makes those
 * bitmaps hold real rendered pixels. clockIn is shared with FlipClockActivityTest to find the
 * clock in a window's content.
 */
package com.dralerel.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.os.IRemoteCallback;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's three starts, each created as Android would from the manifest. Also the README's start
 * command: it writes what each start shows, drawn at 1920x1080, to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipClockStartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void launchIntentOpensTheClockFullScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved launch intent, so the test follows whatever the
        // manifest declares instead of naming it.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        assertTrue(activity instanceof FlipClockDream.MainActivity);
        // No action bar and a full-screen flag leave nothing on screen but the clock.
        assertNull(activity.getActionBar());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        save(clockIn(activity.getWindow()), "activity.png");
    }

    @Test public void dreamAttachesAsAQuietFullScreenClock() throws Exception {
        Intent intent = new Intent(DreamService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        // Resolving by the dream interface finds the declared dream, which must be guarded by the
        // dream bind permission.
        assertEquals("android.permission.BIND_DREAM_SERVICE", found.serviceInfo.permission);
        intent.setClassName(app, found.serviceInfo.name);
        DreamService dream = Robolectric.buildService(
                Class.forName(found.serviceInfo.name).asSubclass(DreamService.class), intent)
                .create().get();

        // Stands in for the system's dream manager, which starts DreamActivity for the dream.
        DreamActivity[] host = new DreamActivity[1];
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class},
                (proxy, method, args) -> {
                    // Only startDreamActivity is acted on, building DreamActivity from the intent
                    // the dream passes, which is where the dream's window comes from; every other
                    // call returns false or null so the dream carries on.
                    if (method.getName().equals("startDreamActivity")) {
                        host[0] = Robolectric.buildActivity(DreamActivity.class, (Intent) args[0])
                                .setup().get();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // The dream reaches its manager through this private field, so replacing it routes the
        // start request to the proxy.
        ReflectionHelpers.setField(dream, "mDreamManager", manager);
        // Attaching through the binder interface runs the dream's start path as the system would;
        // the callback ignores its result.
        IDreamService.Stub.asInterface(dream.onBind(intent)).attach(new Binder(), false, false,
                new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) {}
                });
        // The activity start and window setup are posted, so the looper must drain before the
        // window can be read.
        shadowOf(Looper.getMainLooper()).idle();

        // The dream must ignore touches, cover the whole screen and not keep it bright.
        assertFalse(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        assertFalse(dream.isScreenBright());
        save(clockIn(dream.getWindow()), "dream.png");
    }

    @Test public void overlayShowsTheClockOnTopUntilDestroyed() throws Exception {
        ServiceController<OverlayClockService> overlay =
                Robolectric.buildService(OverlayClockService.class).create();
        // The service adds this view in create; it is read from the private field to check its
        // window settings.
        View view = ReflectionHelpers.getField(overlay.get(), "view");
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertTrue(view instanceof FlipClockView);
        assertTrue(view.isAttachedToWindow());
        // 2038 is the window type the service requests, the same type the refusing shadow names;
        // the view must fill the screen.
        assertEquals(2038, lp.type);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
        // Only these two flags are masked, so other flags may also be set; not focusable keeps key
        // input away from the overlay.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        assertEquals(flags, lp.flags & flags);
        assertEquals(PixelFormat.OPAQUE, lp.format);
        save(view, "overlay.png");

        // Destroying the service must take the view off the window.
        overlay.destroy();
        assertFalse(view.isAttachedToWindow());
    }

    @Test @Config(shadows = RefusingWindowManagerGlobal.class)
    public void overlayStopsItselfWhenTheWindowIsRefused() {
        OverlayClockService overlay = Robolectric.buildService(OverlayClockService.class)
                .create().get();
        assertTrue(shadowOf(overlay).isStoppedBySelf());
    }

    /** Refuses every window, as Android does without permission to draw over other apps. */
    @Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
    public static class RefusingWindowManagerGlobal extends ShadowWindowManagerGlobal {
        /**
         * The signature matches the method the window manager calls for each new window, so every
         * addView in this test throws.
         */
        @Implementation
        protected void addView(View view, ViewGroup.LayoutParams params, Display display,
                Window parentWindow, int userId) {
            throw new WindowManager.BadTokenException("permission denied for window type 2038");
        }
    }

    /**
     * Takes the first child of the window's content frame and fails the test unless it is the
     * clock.
     */
    static View clockIn(Window window) {
        View content = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof FlipClockView);
        return content;
    }

    private static void save(View view, String name) throws Exception {
        // Measuring and laying out at exactly 1920x1080 draws every start at the same size,
        // whatever its window gave it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // Creates target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
