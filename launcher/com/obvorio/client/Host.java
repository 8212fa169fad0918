package com.obvorio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvodor.clientlibrary.MemoryCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;

/**
 * The host's part around MyActivity under Robolectric, as the device and the messaging service do
 * it: starts the app against the dispatch stand-in, lets time pass, delivers the server's pushes
 * as the com.google.android.c2dm.intent.RECEIVE broadcast, runs the services that start, taps
 * notifications and tells what the screen shows.
 */
public class Host {
    public final DispatchServer server;
    private ActivityController<MyActivity> controller;
    private int toastsTold;

    public Host(String data) throws Exception {
        server = new DispatchServer(data);
        // The server's address goes into the BASE_SERVER_URL system property here, before start()
        // builds the activity that runs against it.
        System.setProperty("BASE_SERVER_URL", server.start());
    }

    public MyActivity activity() {
        return controller.get();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts MyActivity as a new process would: the app's data stays, nothing stays in memory
     * (the cache, and the local broadcast manager with the receivers and context it holds).
     */
    public MyActivity start() {
        // Static state outlives the activity in this process, so it is emptied here; otherwise a
        // restart would see the previous run's trips, config and last notified trip.
        MemoryCache.setGlobalConfig(null);
        MemoryCache.updateAllTrips(null);
        MemoryCache.MapCache.clear();
        MemoryCache.setLastNotifiedTripId(-1);
        // The broadcast manager keeps its single instance in this static field; clearing it drops
        // the receivers and context the destroyed activity left registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // setup() takes the activity through create, start, resume and on to visible before
        // settling.
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        settle();
        return activity();
    }

    public void restart() {
        // The old activity is paused, stopped and destroyed first, so its fragments unregister
        // their receivers before start() clears the statics.
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Advances the clock in steps of 100 ms, finishing the background work and delivering the
     * pushes of each step.
     */
    public void waitSeconds(double seconds) {
        // Time moves in whole 100 ms steps, rounded up: 0.25 seconds runs steps at 0, 100 and 200
        // ms, so 300 ms pass. Zero or a negative value runs no step and only settles.
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            finishBackgroundWork();
            // Pushes the server queued during a step are delivered after that step's background
            // work has finished.
            for (Map<String, String> message : server.takePushes()) {
                push(message);
            }
        }
        settle();
    }

    /**
     * Runs what is due now, until the main thread and the background threads are quiet.
     */
    public void settle() {
        // Three idle checks in a row are needed, because a background result posted to the main
        // thread can start more work. Any busy check resets the count to 0.
        for (int quiet = 0; quiet < 3; ) {
            finishBackgroundWork();
            // This real sleep gives background threads time to post to the main looper before it
            // is checked.
            sleep(10);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    private void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The main looper is run first so the tasks it starts are queued before the pool is
        // checked. While waiting, it keeps running so tasks that post to the main thread can go
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last idle runs the results the final task posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it; the wait just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delivers a dispatcher's message as the messaging service does, then runs the services that
     * the receivers start.
     */
    public void push(Map<String, String> message) {
        // Each message entry becomes a string extra of the broadcast, with the app's package name
        // as its category.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        for (Map.Entry<String, String> extra : message.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        app().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Started services are only recorded, not run. Each one is built here and handles its
        // intent on this thread. Services started along the way are taken by the same loop, and a
        // class that is not an IntentService fails in asSubclass.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service = Class.forName(started.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    public List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Taps the last notification posted: its intent comes to the running activity.
     */
    public void tapNotification() {
        List<Notification> posted = notifications();
        // With no notification posted, get(-1) throws. The intent goes to the running activity's
        // onNewIntent; no new activity is made.
        controller.newIntent(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
        settle();
    }

    public void menu(String idName) {
        shadowOf(activity()).clickMenuItem(id(idName));
        settle();
    }

    public void back() {
        activity().onBackPressed();
        settle();
    }

    private int id(String idName) {
        // The name is resolved in the app's package; an unknown name gives 0.
        return activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
    }

    /**
     * The index-th (from 1) view shown on the screen with this id name.
     */
    public View find(String idName, int index) {
        // The views are laid out first so that views added since the last pass are in place before
        // the search.
        layout();
        List<View> found = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), id(idName), found);
        // The index counts from 1 in depth-first order. Only shown views count, and an index below
        // 1 fails in get().
        if (found.size() < index) {
            throw new AssertionError("no view " + idName + " " + index + " on the screen");
        }
        return found.get(index - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    private void layout() {
        View root = activity().getWindow().getDecorView();
        DisplayMetrics metrics = activity().getResources().getDisplayMetrics();
        // The root is sized exactly to the display. Under Launch's w360dp-h640dp-xhdpi this is 720
        // by 1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Draws the screen into a PNG, at the current time, so that animations that keep their end
     * state are drawn at their end. Robolectric plays view animations on its own and clears them
     * when they end, which leaves removed views with an exit animation in their parent's list of
     * disappearing children; they are dropped first, as their animation's end would drop them.
     */
    public void shot(File png) throws IOException {
        layout();
        View root = activity().getWindow().getDecorView();
        clearDisappearingChildren(root);
        // Animations take their progress from the attach info's drawing time; setting it to the
        // current uptime draws each one at the clock's present point.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void clearDisappearingChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                clearDisappearingChildren(group.getChildAt(i));
            }
        }
    }

    /**
     * The action bar title, each text, field and button shown, the latest toast if one came since
     * the last call, and the notifications posted, a line each.
     */
    public String describe() {
        layout();
        StringBuilder out = new StringBuilder();
        ActionBar bar = activity().getActionBar();
        // Without a framework action bar, the activity's own title is used.
        out.append("title: ").append(bar != null ? bar.getTitle() : activity().getTitle()).append('\n');
        describe(activity().findViewById(android.R.id.content), out);
        // toastsTold keeps each toast from being reported twice. If several toasts came since the
        // last call, only the latest is shown.
        if (ShadowToast.shownToastCount() > toastsTold) {
            toastsTold = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // Every posted notification is listed on each call, not just the new ones.
        for (Notification n : notifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        // Only the two button cases print the disabled mark.
        String state = view.isEnabled() ? "" : " (disabled)";
        // Order matters: EditText is a TextView and CompoundButton is a Button, so these cases
        // come before the broader Button and TextView ones.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        } else if (view instanceof ImageButton) {
            out.append("button: ").append(view.getContentDescription()).append(state).append('\n');
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("field: ").append(field.getHint()).append(" = ").append(field.getText())
                    .append(field.getError() != null ? " (" + field.getError() + ")" : "").append('\n');
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        } else if (view instanceof android.widget.Button) {
            out.append("button: ").append(((TextView) view).getText()).append(state).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("text: ").append(((TextView) view).getText()).append('\n');
        }
    }
}
