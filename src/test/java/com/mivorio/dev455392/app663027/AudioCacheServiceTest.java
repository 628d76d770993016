/*
 * Runs AudioCacheService's jobs against an HttpServer on a free local port. Every path gets the
 * AUDIO bytes, except paths ending in .html, which get a small page. AsyncTasks run inline on the
 * calling thread. Started services are run one by one through their onHandleIntent, and the
 * service's local broadcasts are collected into answers by their last action segment. Most tests
 * first call setCurrent and run the loader it starts, so a download runs only after the cache file
 * is current.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives AudioCacheService's jobs through FileDownloader and the helper services against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev455392.app663027.";
    /**
     * Far from real audio, but long enough for the server to split it into a first 4 bytes and the
     * rest. Its length is the expected progress maximum.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the broadcast prefix, for example "DOWNLOADED", which is
            // what answered looks for.
            answers.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    /**
     * The slow path counts this down once its first 4 bytes are out. The test then waits on
     * slowRelease, for at most 5 s, before the rest is sent.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. base is built from the chosen port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the whole body even though it is written in two parts, so a
            // client reading up to the length sees one complete answer.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first bytes before any pause ensures the downloader is already
                // reading when slowRequested fires.
                out.write(body, 0, 4);
                out.flush();
                if (path.contains("slow")) {
                    slowRequested.countDown();
                    slowRelease.await(5, TimeUnit.SECONDS);
                }
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Makes each AsyncTask's background work run synchronously. tearDown calls reset so the
        // next test gets the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // this admits answers sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The support LocalBroadcastManager outlives a test: its receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        // Frees a server handler that may still be waiting in the slow path before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
        ShadowPausedAsyncTask.reset();
    }

    /** Runs one started service as its IntentService would, then delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only if the service class itself declares it.
        // setAccessible is needed because that method is protected.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service started = Robolectric.buildService((Class<Service>) type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // LocalBroadcastManager delivers on the main looper, so the answers reach the receiver
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every started service, including those started on the way, until none is left. */
    private void runStarted() throws Exception {
        // Services started while another runs join the queue, so the loop drains chains such as
        // the loader followed by a download.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            run(intent);
    }

    /** Makes the cache file current (its load finds no file) and downloads uri into it. */
    private String download(String cacheFile, String name) throws Exception {
        // setCurrent starts the loader. runStarted below runs it before the download that
        // download(uri) queued.
        service.setCurrent(cacheFile);
        String uri = base + name;
        assertTrue(service.download(uri));
        runStarted();
        return uri;
    }

    private static Intent job(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private boolean answered(String answer) {
        shadowOf(Looper.getMainLooper()).idle();
        return answers.contains(answer);
    }

    @Test
    public void downloadLandsInCacheShowsProgressAndAutoplays() throws Exception {
        // The queue ends up holding the loader, then a.mp3, then b.mp3. Only the first two are run
        // below.
        service.setCurrent("download");
        String uri = base + "a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The AUTOPLAY flag and PendingIntent should make a finished download fire that broadcast.
        // It is checked below as the app's first broadcast.
        service.onStartCommand(job("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        service.download(base + "b.mp3");
        run(shadowOf(app).getNextStartedService());   // the loader: no file yet
        run(shadowOf(app).getNextStartedService());   // a.mp3, while b.mp3 still waits

        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(answered("DOWNLOADED"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum equals the full body length, the Content-Length the server declared.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void secondRequestReportsAlreadyInCache() throws Exception {
        String uri = download("again", "a.mp3");
        // A uri already downloaded starts no downloader. The job answers ALREADY_IN_CACHE, resets
        // the item's state to NONE and stops the foreground state.
        service.onStartCommand(job("DOWNLOAD", uri), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(answered("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.NONE, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());   // no download, no notification left
    }

    @Test
    public void deleteRemovesFileAndMark() throws Exception {
        String uri = download("delete", "a.mp3");
        File file = new File(service.getFilePath(uri));
        service.onStartCommand(job("DELETE", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.NONE, service.getItem(uri).state);
        assertTrue(answered("DELETED"));
    }

    @Test
    public void saveThenLoadRestoresItems() throws Exception {
        // The download changes the item, so a save has happened by now. The first ONLY_IF_CHANGED
        // save below therefore starts nothing.
        String uri = download("saved", "a.mp3");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());   // saved once the download was in
        // Moves both the wall clock and the main looper's clock on before the change, so the
        // progress update comes after the last save.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // This change is what makes the second save start a service that answers SAVED.
        service.setItemProgress(uri, 7);
        service.onStartCommand(save, 0, 2);
        runStarted();
        assertTrue(answered("SAVED"));

        String fileName = service.getItem(uri).fileName;
        service.onDestroy();
        // The old service is destroyed and "saved" is registered with null before a new service is
        // built. Its setCurrent then has to load and answer LOADED.
        AudioCacheService.registerCache("saved", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent("saved");
        runStarted();
        assertTrue(answered("LOADED"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(fileName, item.fileName);
        // The progress of 7 set before the save comes back after the load, along with the
        // downloaded flag and file name.
        assertEquals(7, item.progress);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeFoldsOtherFileIntoCurrentAndDeletesIt() throws Exception {
        String uri = download("current", "a.mp3");
        // other is written to the app's file "other" with b.mp3 marked downloaded, ready to be
        // merged into "current".
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setDownloaded(base + "b.mp3", true);
        other.save(app, "other");
        service.mergeCache("other");
        runStarted();
        assertTrue(service.getItem(uri).downloaded);
        assertTrue(service.getItem(base + "b.mp3").downloaded);
        assertTrue(AudioCacheService.findCache("current").contains(base + "b.mp3"));
        // A merge deletes both the registered cache and the file of the source. A second merge of
        // the same name therefore starts nothing.
        assertNull(AudioCacheService.findCache("other"));
        assertFalse(app.getFileStreamPath("other").exists());
        service.mergeCache("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        service.setCurrent("cancel");
        runStarted();
        String uri = base + "slow.mp3";
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        // Built by hand and run on its own thread, because its request blocks in the slow path
        // while this thread sends the cancel.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Cancelling only once the first bytes have arrived tests a download that is already in
        // progress.
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // The cancel intent goes straight to onStartCommand of the running instance, as the second
        // start. Run through onHandleIntent, it would wait behind the blocked download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        slowRelease.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = download("html", "page.html");
        // The text/html answer ends as ERROR, with no downloaded mark and no file kept.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(answered("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrent("first");
        runStarted();
        String uri = base + "a.mp3";
        service.download(uri);
        // The intent is taken while "first" is current and is run only after "second" has become
        // current and loaded.
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrent("second");
        runStarted();
        run(download);
        runStarted();
        assertTrue(answered("DOWNLOADED"));
        // The result goes to the cache file that was current when the request was made. Loading
        // "first" from its file shows the mark, while the current cache lacks the uri.
        assertFalse(service.containsItem(uri));
        assertTrue(AudioCacheMap.load(app, "first").getItem(uri).downloaded);
    }
}
