/*
 * Appends log text to one file per session on a single daemon background thread. init picks a
 * storage directory and fixes a file name stamped with the start time. write captures the current
 * path and name and queues the append, so callers never wait on disk. The worker reuses one cached
 * BufferedWriter, reopens it only when the target name changes, and flushes after every message.
 * flush waits for every write queued before it by queuing a marker task behind them.
 */
package com.fentevel.sdk.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogFileOperationUtils {
    private static String TAG = "LogFileOperationUtils";

    private static String logPath = null;
    /**
     * The file name follows this pattern, so a session started at 09:05:03 is written to
     * Log_yyyy-MM-dd_09-05-03.txt with the day filled in. This formatter is used only from init.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private static Date date = new Date();
    private static String fileName;
    private static volatile boolean enabled = true;
    private static final Object writerLock = new Object();
    private static volatile BufferedWriter writer;
    private static volatile String writerFileName;
    /**
     * One worker keeps messages in queue order and makes it the only thread that writes the file.
     * Daemon threads do not keep the process alive, so queued messages can be lost on exit unless
     * flush is called first.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private final AtomicInteger idx = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "fentevel-log-" + idx.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    });

    private final static char VERBOSE = 'v';
    private final static char DEBUG = 'd';
    private final static char INFO = 'i';
    private final static char WARN = 'w';
    private final static char ERROR = 'e';


    public static void init(Context context) {
        if (context == null) {
            return;
        }
        logPath = getFilePath(context) + "/Logs";
        fileName = logPath + "/Log_" + dateFormat.format(new Date()) + ".txt";
    }

    public static void setEnabled(boolean enabled) {
        LogFileOperationUtils.enabled = enabled;
    }

    public static String getLogFilePath() {
        return fileName;
    }

    /**
     * Because the executor has one thread, the latch task runs only after every write queued
     * earlier. Returns false on timeout, or on interrupt after restoring the interrupt flag.
     */
    public static boolean flush(long timeoutMs) {
        final CountDownLatch latch = new CountDownLatch(1);
        executor.execute(latch::countDown);
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String getFilePath(Context context) {
        // 1. 如果外部存储可用，优先使用外部存储
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                return externalFilesDir.getPath();
            }
        }

        // 2. 外部存储不可用，使用内部存储
        return context.getFilesDir().getPath();
    }

    public static void write(String msg) {
        if (!enabled) {
            return;
        }
        // Path and name are read on the caller's thread, so a later init does not redirect
        // messages that are already queued.
        final String currentLogPath = logPath;
        final String currentFileName = fileName;
        // Before init, or after init was called with a null context, the message is dropped and
        // only an error is logged.
        if (currentLogPath != null&&currentFileName!=null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(currentLogPath, currentFileName, msg);
                }
            });
        } else {
            FentevelLogUtil.e(TAG, "logPath == null，未初始化 LogToFile");
        }
    }

    private static void writeToFile(String logPath, String fileName, String msg) {
        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            BufferedWriter bw = getOrCreateWriter(fileName);
            if (bw != null) {
                // No line break is added here, so callers must put their own line endings in msg.
                bw.write(msg);
                bw.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static BufferedWriter getOrCreateWriter(String targetFileName) throws FileNotFoundException {
        BufferedWriter localWriter = writer;
        // Fast path without the lock, reading the volatile fields; the check under the lock below
        // repeats it before the writer is replaced.
        if (localWriter != null && targetFileName.equals(writerFileName)) {
            return localWriter;
        }
        synchronized (writerLock) {
            if (writer != null && targetFileName.equals(writerFileName)) {
                return writer;
            }
            closeWriterLocked();
            // Opened in append mode, so reopening a file by the same name keeps its earlier
            // content.
            FileOutputStream fos = new FileOutputStream(targetFileName, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writerFileName = targetFileName;
            return writer;
        }
    }

    private static void closeWriterLocked() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException ignored) {
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        } finally {
            // Cleared even when close fails, so the next call opens a fresh writer instead of
            // reusing a broken one.
            writer = null;
            writerFileName = null;
        }
    }
}
