package com.syvotia.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app on its host, Robolectric: launches the launcher activity that the manifest declares,
 * as the system would, runs the main looper, starts each activity the app asks for and saves a PNG of
 * every screen it shows in target/screens. Run it with the README's start command; surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches the manifest's launcher and follows the app for the given seconds of its clock; returns the top activity. */
    public static Activity launch(long seconds, File screens) throws Exception {
        // The app re-posts frame callbacks on every frame: frames come only as its clock runs, 60 a second.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Context context = RuntimeEnvironment.getApplication();
        // A device always has an ANDROID_ID (sign-up and sign-in send it); Robolectric has none.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        Bitmap last = null;
        int shot = 0;
        // Each step runs 50 ms of the main looper's clock and lets other threads work for 10 ms.
        for (int step = 0; step < seconds * 20 && !stack.isEmpty(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            play(stack.peek().get().getWindow().getDecorView());
            Intent next = shadowOf((Application) context).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (next.getComponent().getClassName().equals(stack.peek().get().getClass().getName())) {
                    stack.peek().pause().newIntent(next).resume();
                } else {
                    stack.peek().pause().stop();
                    stack.push(start(next));
                }
            } else if (stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            if (screens != null && step % 40 == 0 && !stack.isEmpty()) {
                Activity top = stack.peek().get();
                Bitmap now = screenshot(top);
                if (last == null || !now.sameAs(last)) {
                    screens.mkdirs();
                    File png = new File(screens, String.format("%02d-%s.png", shot++, top.getClass().getSimpleName()));
                    try (FileOutputStream out = new FileOutputStream(png)) {
                        now.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("screen: " + png);
                    last = now;
                }
            }
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("activity: " + activity.getName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Robolectric's VideoView never advances; the host plays each started one as a device plays a 50 s clip, 50 ms a step. */
    private static void play(View view) {
        if (view instanceof VideoView) {
            VideoView video = (VideoView) view;
            if (shadowOf(video).getCurrentVideoState() == ShadowVideoView.START && video.getCurrentPosition() < 50_000)
                video.seekTo(video.getCurrentPosition() + 50);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) play(((ViewGroup) view).getChildAt(i));
        }
    }

    private static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        launch(Long.getLong("app.seconds", 60), new File("target/screens"));
    }
}
