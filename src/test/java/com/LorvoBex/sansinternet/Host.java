package com.LorvoBex.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: startService only records the intent, so this delivers each
 * started intent to one running instance of the named service, lets IntentService workers finish
 * and runs the main looper so that local broadcasts arrive.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() throws Exception {
        // LocalBroadcastManager keeps one instance for the process; a new app gets a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * @return The running instance of the service, created if needed.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, k -> Robolectric.buildService(type).create().get());
    }

    /**
     * Delivers the intents started so far to their services (onStartCommand) and nothing more.
     */
    void start() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Delivers started intents and runs their work until nothing more is started.
     */
    void run() throws Exception {
        do {
            start();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Delivers started intents and runs the main looper until the condition holds, while the
     * workers go on by themselves (downloads, deletes).
     */
    void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            start();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * @return The local broadcasts of these actions, as they arrive.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
