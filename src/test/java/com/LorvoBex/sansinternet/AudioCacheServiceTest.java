/*
 * Robolectric tests of AudioCacheService against a local HttpServer on a free port. Every response
 * declares and sends 20000 zero bytes in two halves, typed text/html for paths ending in .html and
 * audio/mpeg otherwise. Paths under /slow send the first half, release firstPart, then wait on
 * rest, so a test can act while a download is halfway. requests counts hits to prove when a file
 * is or isn't fetched again. Tests reach the service through its binder or action intents, and
 * check the broadcasts that host records along with statuses, cache paths and files on disk.
 */
package com.LorvoBex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.LorvoBex.sansinternet.AudioCache.action.";
    private static final String BROADCAST = "com.LorvoBex.sansinternet.AudioCache.broadcast.";
    private static final String EXTRA = "com.LorvoBex.sansinternet.extra.";

    private HttpServer server;
    private Host host;
    private final AtomicInteger requests = new AtomicInteger();
    /** The slow file sends its first part, counts down firstPart, then waits for rest. */
    private final CountDownLatch firstPart = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared at once, so the client knows the 20000-byte total even
            // while a slow response is held at 10000.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    firstPart.countDown();
                    // The wait is bounded at ten seconds, and tearDown also releases it, so a slow
                    // response can't hold the server thread forever.
                    rest.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any slow response still waiting before the server is stopped.
        rest.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A client bound through the service's binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // The service is reached through the binder that onBind returns, as a bound client would
        // reach it.
        return ((AudioCacheBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    private List<Intent> ofAction(List<Intent> events, String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent event : events) {
            if ((BROADCAST + name).equals(event.getAction())) {
                found.add(event);
            }
        }
        return found;
    }

    /** Downloads the file with the bound client and waits for it. */
    private String download(AudioCacheService service, String uri) throws Exception {
        // The list is made before startDownload, so a DOWNLOADED broadcast sent quickly is not
        // missed. Because it is new for each call, its first entry belongs to this download.
        List<Intent> done = host.record(BROADCAST + "DOWNLOADED");
        assertTrue(service.startDownload(uri));
        host.runUntil(() -> !done.isEmpty());
        return done.get(0).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        List<Intent> events = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE");
        List<CacheItem.Status> statuses = new ArrayList<>();
        AudioCacheService service = bind();
        service.setStatusListener((key, status) -> statuses.add(status));
        String uri = url("/slow/song.mp3");
        // Started by a DOWNLOAD action with AUTOPLAY and a PendingIntent for a "play" activity,
        // which the last assertion expects to have been started.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(host.app, 0, new Intent("play"), 0)));
        host.start();
        // Once firstPart is released, the download holds its first 10000 bytes and the server is
        // holding back the rest.
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));

        // The first part's progress shows in the download notification.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // Progress above 0 in the download notification shows that the first half was reported
            // before the rest was sent.
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        rest.countDown();
        host.runUntil(() -> !ofAction(events, "DOWNLOADED").isEmpty());

        String path = ofAction(events, "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, ofAction(events, "DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, ofAction(events, "DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The cache path is the cache directory joined with the file name the service derives from
        // the URI, and every broadcast and lookup must agree on it.
        assertEquals(new File(service.getCacheDirectory(), service.getCacheFileName(uri)).getPath(), path);
        assertEquals(path, service.getCachePath(uri));
        // 20000 bytes means both halves of the slow response were written.
        assertEquals(20000, new File(path).length());
        assertTrue(service.isTracked(uri));
        assertTrue(service.isCached(uri));
        assertTrue(service.getCacheItem(uri).cached);
        // The listener gets exactly these three statuses in this order.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        List<Intent> changes = ofAction(events, "STATUS_CHANGE");
        // The third STATUS_CHANGE broadcast matches the third listener call and names the URI
        // under FILE.
        assertEquals("DOWNLOADED", changes.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, changes.get(2).getStringExtra(EXTRA + "FILE"));
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
        List<Intent> events = host.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADED");
        AudioCacheService service = bind();
        String uri = url("/song.mp3");
        String path = download(service, uri);
        assertTrue(service.startDownload(uri));
        // The second start answers ALREADY_IN_CACHE with the same path, makes no request and
        // leaves the foreground.
        host.run();
        assertEquals(path, ofAction(events, "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With true as its second argument, download fetches the cached file again, so a second
        // DOWNLOADED broadcast and a second request follow.
        assertTrue(service.download(uri, true, false, null));
        host.runUntil(() -> ofAction(events, "DOWNLOADED").size() == 2);
        assertEquals(2, requests.get());
    }

    @Test
    public void withNoNetworkNothingIsQueued() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload returns false, starts no service, tracks nothing
        // and leaves the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioCacheService service = bind();
        assertFalse(service.startDownload(url("/song.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(service.isTracked(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageEndsInError() throws Exception {
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        AudioCacheService service = bind();
        String uri = url("/page.html");
        assertTrue(service.startDownload(uri));
        host.runUntil(() -> !errors.isEmpty());
        // The server types .html paths as text/html, and the error message names that type. The
        // item ends in ERROR and is not cached.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws Exception {
        AudioCacheService service = bind();
        String running = url("/slow/song.mp3");
        String queued = url("/song.mp3");
        assertTrue(service.startDownload(running));
        host.start();
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        // Waits until the service marks the slow download DOWNLOADING, so the next start queues
        // behind a running download.
        host.runUntil(() -> service.getCacheItem(running).status == CacheItem.Status.DOWNLOADING);
        // The second download waits behind the first.
        assertTrue(service.startDownload(queued));
        // The queued download is cancelled first; the running one is still held halfway by the
        // server when it is cancelled.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.start();
        rest.countDown();
        host.runUntil(() -> service.getCacheItem(running).status == CacheItem.Status.CANCELLED
                && service.getCacheItem(queued).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(running));
        assertFalse(service.isCached(queued));
        // The running download's partly written file is gone.
        assertFalse(new File(service.getCachePath(running)).exists());
        // One request in all shows that the cancelled queued download never reached the server.
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        AudioCacheService service = bind();
        String uri = url("/song.mp3");
        String path = download(service, uri);
        // Deleting a local file needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is switched off only after the download, which needs it, has finished.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        List<Intent> saved = host.record(BROADCAST + "SAVED");
        AudioCacheService.putCache("saved", null);
        AudioCacheService service = bind();
        service.setCurrentFile("saved");
        service.setItemStatus("key", CacheItem.Status.DOWNLOADED);
        // This save writes because setItemStatus changed the map. A second ONLY_IF_CHANGED save
        // writes nothing, and a save without the flag writes again, which makes two SAVED
        // broadcasts.
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("saved", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(host.app, "saved").getStatus("key"));

        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, saved.size());
        host.app.startService(action("SAVE_CACHE"));
        host.run();
        assertEquals(2, saved.size());
    }

    /** Saves a map holding the key as cached under the filename, as a finished download leaves it. */
    private void saveCached(String filename, String key) throws Exception {
        // Capacity 10 is ample for the single entry written here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCachePath(key, "/audio/" + key);
        map.setCached(key, true);
        map.write(host.app, filename);
        AudioCacheService.putCache(filename, null);
    }

    @Test
    public void aFreshServiceLoadsTheSavedMap() throws Exception {
        List<Intent> events = host.record(BROADCAST + "LOADED", BROADCAST + "ERROR");
        saveCached("loaded", "key");
        AudioCacheService service = bind();
        service.setCurrentFile("loaded");
        // Setting the current file makes the service load that file's saved map once host.run()
        // lets it work, and it broadcasts LOADED with the file name.
        host.run();
        assertEquals("loaded", events.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("key"));
        assertEquals("/audio/key", service.getCachePath("key"));

        // A LOAD_CACHE action with no file name loads the current file again and broadcasts LOADED
        // once more.
        host.app.startService(action("LOAD_CACHE"));
        host.run();
        assertEquals(BROADCAST + "LOADED", events.get(1).getAction());

        AudioCacheService.putCache("missing", null);
        service.setCurrentFile("missing");
        host.run();
        // A file that was never written makes loading end in ERROR, and afterwards the key from
        // "loaded" is no longer tracked.
        assertEquals(BROADCAST + "ERROR", events.get(2).getAction());
        assertFalse(service.isTracked("key"));
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsSavedInItsOwnFile() throws Exception {
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        AudioCacheService.putCache("a", null);
        AudioCacheService.putCache("b", null);
        AudioCacheService service = bind();
        service.setCurrentFile("a");
        String uri = url("/slow/song.mp3");
        assertTrue(service.startDownload(uri));
        host.start();
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        // The switch comes while the download is held halfway, so it finishes after "b" has become
        // current.
        service.setCurrentFile("b");
        rest.countDown();
        host.runUntil(() -> !downloaded.isEmpty());
        host.run();

        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is recorded in "a", where it started, rather than in the current
        // map. The path saved there holds all 20000 bytes.
        assertFalse(service.isTracked(uri));
        AudioCacheMap saved = AudioCacheMap.read(host.app, "a");
        assertTrue(saved.isCached(uri));
        assertEquals(20000, new File(saved.getCachePath(uri)).length());
    }

    @Test
    public void aDownloadFailingAfterASwitchStillEnds() throws Exception {
        AudioCacheService.putCache("a", null);
        AudioCacheService.putCache("b", null);
        AudioCacheService service = bind();
        service.setCurrentFile("a");
        assertTrue(service.startDownload(url("/page.html")));
        // The switch comes before host.run(), so the error arrives after it; the download still
        // stops pending and the service leaves the foreground.
        service.setCurrentFile("b");
        host.run();
        assertFalse(service.isPendingDownload(url("/page.html")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeFoldsAnOldFileInOnce() throws Exception {
        saveCached("old", "oldKey");
        AudioCacheService.putCache("current", null);
        AudioCacheService service = bind();
        service.setCurrentFile("current");
        host.run();
        service.setItemFlag("newKey", true);
        service.queueMerge("old");
        // The merge is done once the old file is removed. The merged key and the one set before
        // the merge are then both cached.
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
        assertTrue(service.isCached("oldKey"));
        assertTrue(service.isCached("newKey"));

        saveCached("old", "oldKey");
        service.queueMerge("old");
        // A second merge of the same name starts no service, so an old file is folded in only
        // once.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        // Capacity 2, so the third download must push one file out.
        AudioCacheService.putCache("small", new AudioCacheMap(2, null));
        AudioCacheService service = bind();
        service.setCurrentFile("small");
        String first = download(service, url("/1.mp3"));
        String second = download(service, url("/2.mp3"));
        // This lookup of /1.mp3 leaves /2.mp3 as the least recently used entry when /3.mp3
        // arrives. That is why /2.mp3 is deleted and /1.mp3 is kept.
        assertTrue(service.isCached(url("/1.mp3")));
        download(service, url("/3.mp3"));
        host.runUntil(() -> !deleted.isEmpty());

        assertEquals(url("/2.mp3"), deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(second).exists());
        assertTrue(new File(first).exists());
        assertFalse(service.isTracked(url("/2.mp3")));
    }
}
