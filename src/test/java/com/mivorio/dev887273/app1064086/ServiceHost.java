package com.mivorio.dev887273.app1064086;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: it starts each service that the app asks for, as Android would,
 * runs the main looper, and records the local broadcasts of the given actions.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();

    ServiceHost(String... actions) {
        // Each test is a new process to the app: the statics of the last one go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    void stop(Class<? extends Service> type) {
        Service service = services.remove(type.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Starts the services asked for so far and runs what the main looper holds.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                String name = intent.getComponent().getClassName();
                lastStartIds.put(name, ++startId);
                service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            destroyStopped();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Destroys, as Android does, a service that stopped itself with stopSelf() or with the id of
     * its last start. A bound service lives on.
     */
    private void destroyStopped() {
        for (Iterator<Map.Entry<String, Service>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Service> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue());
            if (!shadow.isStoppedBySelf() || bound.contains(entry.getKey())) {
                continue;
            }
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            if (id == 0 || lastStartIds.get(entry.getKey()) == id) {
                it.remove();
                entry.getValue().onDestroy();
            }
        }
    }

    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; broadcasts: " + actions());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for a broadcast of the action and returns the latest one.
     */
    Intent await(String action) {
        await(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result = intent;
            }
        }
        return result;
    }

    List<Intent> all(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            android.os.Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.keySet();
            }
            result.add(intent.getAction() + " " + extras);
        }
        return result;
    }

    /**
     * Answers the app's bindService calls with this intent with the binder of the service that it
     * names, as Android would. Robolectric also lists a bind among the started services: unless the
     * app starts the service with the same intent too, pump leaves it out.
     */
    void bindable(Intent intent, boolean startedToo) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            bound.add(intent.getComponent().getClassName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            if (!startedToo) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A host for the screens: the playback and cache services answer their binds, external storage
     * is mounted, and the player's shadow takes every data source as a track of the given length.
     */
    static ServiceHost forScreens(int trackMillis, String... actions) {
        ServiceHost host = new ServiceHost(actions);
        Application app = RuntimeEnvironment.getApplication();
        host.bindable(new Intent("com.mivorio.dev887273.app1064086.audio.action.START", null, app, AudioService.class), false);
        host.bindable(new Intent("com.mivorio.dev887273.app1064086.audio.action.PLAY", null, app, AudioService.class), true);
        host.bindable(new Intent(app, AudioCacheService.class), false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        return host;
    }
}
