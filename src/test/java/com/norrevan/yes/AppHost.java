package com.norrevan.yes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system around the app under Robolectric, which only records what
 * the app asks of it: binds the app's bound services to running instances, and runs each service
 * the app starts (an IntentService on its own worker thread, as Android does) until nothing more
 * is started. AsyncTasks run on the thread that executes them.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a new process: no receiver of an earlier test's screen is left, nor the manager's playlist
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio398967_PlaylistManager.setCurrentPlaylist(null);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        // any other bind is the audio service's, whatever action its intent names
        Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(),
                service(AudioService.class).onBind(audioIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the main looper and every service started meanwhile, until none is left.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            Service service = service(className);
            if (!(service instanceof IntentService) && intent.getAction() == null) {
                continue; // Robolectric records a bind as a start too; the app starts these with an action
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // the worker thread runs the intent; with its queue empty the service stops itself
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                service.onDestroy();
                services.remove(className);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
