package com.dalrelin.popularringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the tests: creates each service on its first intent, hands bound
 * clients their binder, delivers started services' intents and runs the loopers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Every started service's intent that run() delivered, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    // The services of the last test's Host: a new test is a new process, so they are destroyed
    private static final List<Service> lastServices = new ArrayList<>();

    Host() {
        for (Service service : lastServices) {
            service.onDestroy();
        }
        lastServices.clear();
        // Services left by earlier tests keep their receivers in the process-wide
        // LocalBroadcastManager, so each Host starts a fresh one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The services that the soundboard binds, with the intents it binds them by
        bindable(new Intent("com.dalrelin.popularringtones.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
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
                throw new IllegalStateException(e);
            }
            services.put(className, service);
            lastServices.add(service);
        }
        return service;
    }

    /** Delivers every started service's intent and idles all loopers until nothing is left. */
    void run() {
        for (int quietRounds = 0, round = 0; quietRounds < 3 && round < 500; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bound intent as started too; a device starts nothing by binding
                if (bindIntents.stream().anyMatch(intent::filterEquals)) continue;
                busy = true;
                delivered.add(intent);
                ComponentName component = intent.getComponent();
                service(component.getClassName()).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    busy = true;
                    shadow.idle();
                }
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            if (!busy) sleep(10);
        }
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            sleep(20);
            run();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
