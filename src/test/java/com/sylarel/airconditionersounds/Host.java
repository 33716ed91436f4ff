package com.sylarel.airconditionersounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Android host's part under Robolectric, and no more: each intent passed to startService goes
 * to a real instance of that service, each bindService connects to that service's own binder, and
 * MediaPlayer gets media info (the stand-in for the device's decoder).
 */
class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    /** AsyncTasks that have not finished their background part. */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private int startId;
    private final Intent audio;
    private final Intent cache;

    Host() {
        ShadowMediaPlayer.resetStaticState();
        DataSource.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Audio246134_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // Robolectric matches a binding by its intent; any other binding goes to AudioService.
        audio = new Intent("com.sylarel.airconditionersounds.audio.action.START", null, app, AudioService.class);
        cache = new Intent(app, AudioCacheService.class);
        IBinder audioBinder = service(AudioService.class, audio).onBind(audio);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), audioBinder);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), audioBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class, cache).onBind(cache));
    }

    /**
     * Ends the cache service as the system does once its last client has unbound, runs what its
     * onDestroy started, and gives the next binding a new instance, which it returns.
     */
    AudioCacheService endCacheService() {
        services.remove(AudioCacheService.class.getName()).destroy();
        run();
        AudioCacheService next = service(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), next.onBind(cache));
        return next;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent) {
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type, intent).create()).get();
    }

    /** Starts Audio246134 as the launcher does, through onResume, and lets the host run. */
    ActivityController<Audio246134> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio246134.class);
        ActivityController<Audio246134> controller = Robolectric.buildActivity(Audio246134.class, launcher).setup();
        run();
        return controller;
    }

    /**
     * Acts as the system until nothing is left to do: delivers started intents to their services,
     * waits for IntentService workers and background tasks, and idles the main looper.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            boolean busy = deliver();

            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().startsWith("IntentService[")) {
                    shadowOf(looper).idle();
                }
            }

            for (int wait = 0; pendingTasks.get() > 0 && wait < 2000; wait++) {
                busy = true;
                sleep(5);
            }

            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Hands each started intent to its service, without waiting for IntentService workers; true
     * when there was one.
     */
    boolean deliver() {
        boolean delivered = false;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            // Robolectric lists bindService's intents among the started ones; they only bind.
            if (!intent.filterEquals(audio) && !intent.filterEquals(cache)) {
                start(intent);
            }

            shadowOf(Looper.getMainLooper()).idle();
        }

        return delivered;
    }

    /** The broadcasts sent so far with the given action. */
    List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }

        return found;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        service(type, intent);
        ServiceController<? extends Service> controller = services.get(type.getName());
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
