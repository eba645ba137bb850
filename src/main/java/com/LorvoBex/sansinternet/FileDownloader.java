/*
 * A cancel intent is recorded in cancelTimes on the main thread and still queued. onHandleIntent
 * skips it, then checks each download request in order: required extras, cancellation, an existing
 * file, the HTTP status and the content type. Only then does it stream the body to disk. Between
 * reads it sends throttled PROGRESS broadcasts and checks cancelTimes again. It ends by
 * broadcasting DOWNLOADED, CANCELLED or ERROR.
 */
package com.LorvoBex.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP(S) on the IntentService worker thread and reports each
 * step by local broadcast. CANCEL is read on the main thread in onStartCommand so it can reach the
 * download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.LorvoBex.sansinternet.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.LorvoBex.sansinternet.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.LorvoBex.sansinternet.extra.";

    /**
     * When each address was last cancelled. A download requested at or before that time is
     * cancelled; a later request for the same address is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it stops every request
                // for that address made until now. It is recorded before super.onStartCommand
                // queues the intent, so the worker sees it while it is still busy.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled: a cancel at 1000 stops a request stamped 1000 but not
        // one stamped 1001.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue through super.onStartCommand; their work was already
        // done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel recorded for its address with a time
        // of 0 or later stops it.
        long requestTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (fromUri == null || toPath == null) {
            sendError(intent, "Missing FROM_URI or TO_PATH");
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            send("CANCELLED", intent);
            return;
        }

        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            // The file is already there and may not be replaced.
            send("DOWNLOADED", intent);
            return;
        }

        send("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, including a 3xx the connection did not follow, ends
            // in ERROR with the status line.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the lower-cased media type before any parameters is compared, so "text/html;
            // charset=utf-8" is looked up as "text/html". A list entry with upper-case letters
            // never matches.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // -1 when the server gives no length; it is sent on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0, lastProgressTime = 0;
            boolean cancelled = false;
            File parent = file.getParentFile();
            if (parent != null) {
                // If the folders can't be made, opening the FileOutputStream throws and the catch
                // below reports ERROR.
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked only after a read returns, so a cancel takes effect when the next
                    // buffer arrives. That buffer is not written, and a blocked read is not
                    // interrupted.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most four progress reports a second, the first one at once.
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(result("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException | RuntimeException e) {
            // Removes whatever is at toPath, whether or not writing had begun.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a broadcast that carries the request's extras.
     */
    private Intent result(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the request's extras, FROM_URI, TO_PATH and TIMESTAMP among
        // them, so a receiver can match it to its request.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String name, Intent request) {
        broadcastManager.sendBroadcast(result(name, request));
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(result("ERROR", request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }
}
