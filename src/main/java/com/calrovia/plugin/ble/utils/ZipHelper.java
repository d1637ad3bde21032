/*
 * Packs groups of files into zip archives on one background handler thread and deletes the source
 * files after an archive is written. zipHistoryFiles takes lists of files keyed by name, names one
 * archive per key from the key and the current time, and passes each non-empty list to zipFiles.
 * Every zip task is posted to the same single-thread handler, so archives are built one at a time
 * in the order they were posted.
 */
package com.calrovia.plugin.ble.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    public static final SimpleDateFormat zipFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    private static final byte[] BUFFER = new byte[4096 * 1024];
    private static Handler zipHandler;
    static {
        // One thread is started at class load, and its looper backs the handler shared by all
        // posted tasks.
        HandlerThread zipThread = new HandlerThread("log-zip");
        zipThread.start();
        zipHandler = new Handler(zipThread.getLooper());
    }
    public static Handler getZipHandler() {
        return zipHandler;
    }
    public static void zipFiles(final ArrayList<File> files, final String path, final String zipName) {
        zipHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = String.format("%s/%s", path, zipName);
                    File file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // The append flag means bytes go after any existing contents of a file with
                    // that name.
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filePath, true));
                    for (File fileToZip : files) {
                        // Entries use only the file name, so folders are flattened, and two files
                        // with the same name make putNextEntry throw.
                        ZipEntry zE = new ZipEntry(fileToZip.getName());
                        out.putNextEntry(zE);
                        if (!zE.isDirectory()) {
                            FileInputStream input = new FileInputStream(fileToZip);
                            try {
                                copy(input, out);
                            } finally {
                                input.close();
                            }
                        }
                    }
                    out.closeEntry();
                    out.close();
                    // source files are removed once the archive is complete
                    for (File fileToZip : files) {
                        fileToZip.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public static void copy(InputStream input, OutputStream output) throws IOException {
        int bytesRead;
        // read returns -1 at end of stream, and each chunk of up to 4 MiB is written as read.
        while ((bytesRead = input.read(BUFFER)) != -1) {
            output.write(BUFFER, 0, bytesRead);
        }
    }
    public static void zipHistoryFiles(final Map<String, List<File>> logfiles, final File filePath) {
        if (logfiles == null || logfiles.size() == 0)
            return;
        zipHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String key : logfiles.keySet()) {
                    String zipName = String.format("%s-%s.zip", key, zipFormat.format(new Date()));
                    ArrayList<File> files = (ArrayList<File>) logfiles.get(key);
                    if (files != null && files.size() > 0) {
                        // zipFiles posts another task, so each archive is written only after this
                        // loop has finished.
                        zipFiles(files, filePath.getAbsolutePath(), zipName);
                    }
                }
            }
        });
    }
}
