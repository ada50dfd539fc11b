package com.mivorio.dev453956.app923090;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Podcast35936 screens and manager against the stand-in host (stubs/host on 127.0.0.1:8923). */
@RunWith(RobolectricTestRunner.class)
public class Podcast35936Test {

    private static final String PKG = "com.mivorio.dev453956.app923090.";
    private static final String PLAYLIST_FILE = "Podcast35936_playlist.json";

    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port is fixed by the arrays; wait while another test run holds it.
        for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(500)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8923), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        server.createContext("/", exchange -> {
            File file = new File("stubs/host" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Podcast35936_PlaylistManager.setCurrentPlaylist(null);
        // Binds reach the one instance of each service: the cache by its two bind intents, the
        // player by any other.
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        IBinder cacheBinder = service(AudioCacheService.class).onBind(null);
        for (Intent bind : new Intent[] {new Intent(app, AudioCacheService.class),
                new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cache, cacheBinder);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Stopped screens leave the broadcast manager; the registered tables outlive the test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        for (Service service : services.values()) service.onDestroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast35936_cache.dat", null);
    }

    @Test
    public void listExpandsItsFeedAndReopensFromItsOwnFile() {
        assertEquals("Episode 3", rows(openList()).getItem(0).title);
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());

        // Without the host the next launch is served by the manager from the saved file.
        server.stop(0);
        server = null;
        Podcast35936_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Episode 1", rows(openList()).getItem(2).title);
    }

    @Test
    public void episodeDownloadsThenPlays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Podcast35936 list = openList();
        list.onItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast35936_Episode episode = open(Podcast35936_Episode.class, open);
        idle();

        episode.findViewById(R.id.play).performClick();
        AudioService player = (AudioService) services.get(AudioService.class);
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
        String uri = "http://127.0.0.1:8923/episodes/podcast35936_episode_2.wav";
        await(() -> player.isPlaying());
        assertTrue(player.isPlayingFromFile());
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(cache.hasEntry(uri));
        assertEquals(new File("stubs/host/episodes/podcast35936_episode_2.wav").length(),
                new File(cache.getFilePath(uri)).length());
    }

    private Podcast35936 openList() {
        Podcast35936 list = open(Podcast35936.class, null);
        await(() -> rows(list) != null && rows(list).getItemCount() == 3);
        return list;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static TrackListAdapter rows(Podcast35936 list) {
        return (TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /** Runs started services as the system would: one instance per class, commands in order. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Robolectric lists binds too; AudioService binds the cache with a bare intent.
                if (cls == AudioCacheService.class && intent.getAction() == null) continue;
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            Thread.sleep(10);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
