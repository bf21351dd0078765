package com.evretec.baby.sounds;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The phone's part under Robolectric, which records startService and bindService and runs nothing
 * by itself. The host creates each started or bound service once, hands it its intents, delivers
 * the service's own binder to the ServiceConnection, runs the worker queues (IntentService
 * threads, AsyncTasks) and the main looper until nothing is left to do, and destroys a service
 * that stopped itself. It does nothing the app should do itself.
 */
public final class Host {

    /** How long each sound lasts on the phone's player. */
    public static final int SOUND_MILLIS = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Queue<Runnable> backgroundWork = new ArrayDeque<>();
    /** The services that have been bound, which stopSelf does not destroy. */
    private final Set<String> bound = new HashSet<>();
    /** Robolectric records a bind as a start too; the phone starts nothing for a bind. */
    private final List<Object> bindIntents = new ArrayList<>();
    private int startId;

    public Host() {
        // Each test is a new phone: the support library's broadcast manager and the cache
        // registry are statics that Robolectric does not reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        // The phone's player knows the sources that exist: a descriptor the app opened (an asset
        // or a file), the path of a file, a URL that answers. It refuses the path of a missing
        // file, and a URL that does not answer fails once the player starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0);
            if (name.startsWith("http://") || name.startsWith("https://")) {
                if (!answers(name)) {
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return info;
            }
            return name.startsWith(FileDescriptor.class.getName()) || new File(name).isFile() ? info : null;
        });
        // Robolectric hands a bound connection the binder it was given for that intent; the phone
        // creates the service on the first bind and hands on the binder from its onBind.
        ReflectionHelpers.setField(shadowOf(InstrumentationRegistry.getInstrumentation()), "serviceConnectionDataForIntent",
                new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object byDefault) {
                        Intent intent = ((Intent.FilterComparison) key).getIntent();
                        ComponentName component = intent.getComponent();
                        bound.add(component.getClassName());
                        bindIntents.add(key);
                        IBinder binder = service(component.getClassName()).onBind(intent);
                        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                                ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper"),
                                ClassParameter.from(ComponentName.class, component), ClassParameter.from(IBinder.class, binder));
                    }
                });
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the app from its launcher intent, as the phone's home screen does. */
    public ActivityController<Audio367379> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio367379> controller =
                Robolectric.buildActivity(Audio367379.class, launcher).setup();
        run();
        idleFrames();
        return controller;
    }

    /**
     * What the screen shows: its title, then one line a row of the list, each row drawn by the
     * list's adapter (title, and the state where the row shows one).
     */
    @SuppressWarnings("unchecked")
    public static String screenText(Audio367379 activity) {
        StringBuilder text = new StringBuilder(String.valueOf(activity.getTitle()));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            CharSequence state = ((TextView) row.itemView.findViewById(R.id.item_state)).getText();
            text.append('\n').append(((TextView) row.itemView.findViewById(R.id.item_title)).getText())
                    .append(state.length() > 0 ? "  [" + state + "]" : "");
        }
        return text.toString();
    }

    /** The running instance of a service, created if it is not running. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Runs everything that is pending: started services get their intents, the workers run, and
     * the main looper delivers what they post, until nothing more is left.
     */
    public void run() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                if (bindIntents.remove(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Service service = service(intent.getComponent().getClassName());
                service.onStartCommand(intent, 0, ++startId);
                idleWorker(service);
                stopIfStopped(intent.getComponent().getClassName());
            }
            Runnable work;
            while ((work = backgroundWork.poll()) != null) {
                busy = true;
                work.run();
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                idleWorker(controller.get());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen draw its next frames, so that pending layouts and scrolls are done. */
    public void idleFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void idleWorker(Service service) {
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            if (looper != null) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A service that stopped itself is destroyed, as on the phone, unless it is bound. */
    private void stopIfStopped(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller != null && !bound.contains(className) && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(className);
        }
    }

    /**
     * Managed dialogs as the phone keeps them (named in robolectric.properties): Robolectric's own
     * showDialog prepares a dialog only when it creates it, and keeps its dialogs where a
     * recreation neither saves nor restores them.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Phone.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Phone.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Phone.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Phone {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
