/*
 * Host part (not a library stand-in): the few lines that play Android's part in a run under
 * Robolectric (paused looper). It starts an activity, then keeps starting the activities the app
 * starts (with their intents; intents for other apps are only kept, see getExternalIntents),
 * delivering the service intents it sends (one service instance per class, onStartCommand per
 * intent; stopService and stopSelf destroy it), answering permission requests (Allow, unless
 * told otherwise), idling the main looper and waiting for AsyncTasks, until nothing is pending.
 * It tells Robolectric's MediaPlayer about the audio files under the external storage (path,
 * file URI and duration) so MediaPlayer can prepare and play them, and it can put the top
 * activity into and out of ambient mode, as the watch system does.
 */
package com.lantetor.stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static final String TAG = "Host";
    private static final int QUIET_ROUNDS = 3;
    private static final long QUIET_SLEEP_MILLIS = 20;
    private static final long BACKGROUND_TIMEOUT_MILLIS = 30000;

    /** One running instance per service class, for the application in servicesOwner. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static Context servicesOwner;

    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> externalIntents = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new IdentityHashMap<>();
    private boolean grantPermissions = true;

    /** AsyncTasks handed to an executor and not yet finished, counted by COUNTING_EXECUTOR. */
    private static final AtomicInteger pendingTasks = new AtomicInteger();

    /**
     * Runs every AsyncTask on AsyncTask's thread pool and counts it from the moment it is handed
     * on, so a task not yet picked up by a pool thread still counts as pending.
     */
    private static final Executor COUNTING_EXECUTOR = new Executor() {
        @Override
        public void execute(final Runnable task) {
            pendingTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        pendingTasks.decrementAndGet();
                    }
                }
            });
        }
    };

    public Host() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(COUNTING_EXECUTOR);
    }

    /** Starts the app's launcher activity (MAIN/LAUNCHER in its manifest) and runs until idle. */
    public static Host launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("No launcher activity in the manifest of " + app.getPackageName());
        }
        ActivityInfo info = found.get(0).activityInfo;
        intent.setComponent(new ComponentName(info.packageName, info.name)).setPackage(null);
        return launch(intent);
    }

    /** Starts the activity class and runs until idle. */
    public static Host launch(Class<? extends Activity> activity) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Starts the activity the intent names and runs until idle. */
    public static Host launch(Intent intent) {
        return new Host().start(intent);
    }

    /** Starts an activity as another app or the system would (e.g. a VIEW intent), then runs until idle. */
    public Host start(Intent intent) {
        tellMediaPlayer();
        startActivity(intent);
        return run();
    }

    /** Runs until no activity, service intent, permission request, main looper task or AsyncTask is pending. */
    public Host run() {
        tellMediaPlayer();
        int quiet = 0;
        while (quiet < QUIET_ROUNDS) {
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                sleep(QUIET_SLEEP_MILLIS);
            }
        }
        return this;
    }

    /** Moves the clock on (delayed messages, player progress) and runs until idle. */
    public Host advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return run();
    }

    /** Presses the back button on the top activity and runs until idle. */
    public Host pressBack() {
        Activity top = getActivity();
        if (top != null) {
            top.onBackPressed();
        }
        return run();
    }

    /** Whether permission requests are answered Allow (the default) or Deny. */
    public Host setGrantPermissions(boolean grant) {
        grantPermissions = grant;
        return this;
    }

    /** The watch system puts the top activity into ambient mode (if it enabled ambient). */
    public Host enterAmbient() {
        Activity top = getActivity();
        if (top instanceof WearableActivity && ((WearableActivity) top).isAmbientEnabled()) {
            ((WearableActivity) top).onEnterAmbient(new Bundle());
        }
        return run();
    }

    /** The watch system's once-a-minute ambient update. */
    public Host updateAmbient() {
        Activity top = getActivity();
        if (top instanceof WearableActivity && ((WearableActivity) top).isAmbient()) {
            ((WearableActivity) top).onUpdateAmbient();
        }
        return run();
    }

    /** The watch system takes the top activity out of ambient mode. */
    public Host exitAmbient() {
        Activity top = getActivity();
        if (top instanceof WearableActivity && ((WearableActivity) top).isAmbient()) {
            ((WearableActivity) top).onExitAmbient();
        }
        return run();
    }

    /** The activity on top, or null when the app has closed them all. */
    public Activity getActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The running activities, bottom first. */
    public List<Activity> getActivities() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            activities.add(controller.get());
        }
        return activities;
    }

    /** Activity intents no activity of the app answers (mail, browser, store...), oldest first. */
    public List<Intent> getExternalIntents() {
        return new ArrayList<>(externalIntents);
    }

    /** The running service instances. */
    public List<Service> getServices() {
        List<Service> running = new ArrayList<>();
        synchronized (services) {
            forApplication(app);
            for (ServiceController<? extends Service> controller : services.values()) {
                running.add(controller.get());
            }
        }
        return running;
    }

    /** The running instance of the service class, or null. */
    public <T extends Service> T getService(Class<T> type) {
        synchronized (services) {
            ServiceController<? extends Service> controller = forApplication(app).get(type);
            return controller == null ? null : type.cast(controller.get());
        }
    }

    /** The application's one instance of the service class, created (onCreate) if not running. */
    public static <T extends Service> T service(Context context, Class<T> type) {
        return type.cast(controller(context, type).get());
    }

    private static ServiceController<? extends Service> controller(Context context, Class<? extends Service> type) {
        synchronized (services) {
            Map<Class<?>, ServiceController<? extends Service>> running = forApplication(context);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
                publishRunningServices(context);
            }
            return controller;
        }
    }

    private static Map<Class<?>, ServiceController<? extends Service>> forApplication(Context context) {
        Context owner = context.getApplicationContext();
        if (servicesOwner != owner) {
            servicesOwner = owner;
            services.clear();
        }
        return services;
    }

    /** Lets ActivityManager.getRunningServices list the running services. */
    private static void publishRunningServices(Context context) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, type);
            info.started = true;
            infos.add(info);
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(infos);
    }

    /** Tells Robolectric's MediaPlayer each audio file under the external storage: its path and file URI play for its duration. */
    public static void tellMediaPlayer() {
        Context context = RuntimeEnvironment.getApplication();
        for (File file : MediaStoreProvider.audioFiles(Environment.getExternalStorageDirectory())) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MediaStoreProvider.durationOf(file), 0);
            String path = file.getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), info);
        }
    }

    /** One pass over everything that may be pending; true if anything happened. */
    private boolean step() {
        boolean busy = false;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            busy = true;
        }
        busy |= waitForAsyncTasks();
        busy |= answerPermissionRequests();

        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
            busy = true;
        }
        busy |= closeFinishedActivities();
        busy |= destroySelfStoppedServices();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            deliverService(intent);
            busy = true;
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            if (type != null) {
                destroyService(type);
            }
            busy = true;
        }
        busy |= destroySelfStoppedServices();
        return busy;
    }

    private boolean waitForAsyncTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + BACKGROUND_TIMEOUT_MILLIS;
        boolean waited = false;
        while ((pendingTasks.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < deadline) {
            waited = true;
            // a background task may wait for the main thread
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        return waited;
    }

    private boolean answerPermissionRequests() {
        boolean answeredAny = false;
        for (Activity activity : getActivities()) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || answered.get(activity) == request) {
                continue;
            }
            answered.put(activity, request);
            int[] results = new int[request.requestedPermissions.length];
            if (grantPermissions) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            answeredAny = true;
        }
        return answeredAny;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return;  // the permission dialog: answered in answerPermissionRequests
        }
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            Log.i(TAG, "No activity of the app for " + intent + ": kept as an external intent");
            System.out.println("[host] external intent " + intent + " " + describeExtras(intent));
            externalIntents.add(intent);
            return;
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (ActivityController<? extends Activity> existing : stack) {
                if (existing.get().getClass() == type && !existing.get().isFinishing()) {
                    if (existing == previous) {
                        existing.pause().newIntent(intent).resume();
                        return;
                    }
                    previous.pause();
                    stack.remove(existing);
                    stack.add(existing);
                    existing.newIntent(intent).restart().resume().visible();
                    previous.stop();
                    return;
                }
            }
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    /** Destroys finished activities; the one that comes back on top resumes. */
    private boolean closeFinishedActivities() {
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) {
                controller.pause().stop();
            }
            controller.destroy();
            answered.remove(controller.get());
            stack.remove(i);
            closed = true;
            if (wasTop && !stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume().visible();
            }
        }
        return closed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            Intent own = new Intent(intent).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(own, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName(), true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            Intent own = new Intent(intent).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveService(own, 0);
            if (info == null || info.serviceInfo == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName(), true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private int startId;

    private void deliverService(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        if (type == null) {
            Log.w(TAG, "No service of the app for " + intent);
            return;
        }
        ServiceController<? extends Service> controller = controller(app, type);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroyService(Class<? extends Service> type) {
        ServiceController<? extends Service> controller;
        synchronized (services) {
            controller = forApplication(app).remove(type);
            publishRunningServices(app);
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    private boolean destroySelfStoppedServices() {
        List<Class<? extends Service>> stopped = new ArrayList<>();
        synchronized (services) {
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : forApplication(app).entrySet()) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    stopped.add(entry.getValue().get().getClass());
                }
            }
        }
        for (Class<? extends Service> type : stopped) {
            destroyService(type);
        }
        return !stopped.isEmpty();
    }

    private static String describeExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : extras.keySet()) {
            text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.append(" }").toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
