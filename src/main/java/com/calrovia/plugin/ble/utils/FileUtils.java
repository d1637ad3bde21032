package com.calrovia.plugin.ble.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class FileUtils {


    /**
     * Uses customDir only when it is non-empty and exists as a directory after mkdirs. Null,
     * empty, or uncreatable paths all fall back to getStorageDirectory with DefaultDir.
     */
    public static String resolveLogPath(String customDir, String DefaultDir, Context mContext) {
        if (null != customDir) {

            if (!TextUtils.isEmpty(customDir)) {
                File file = new File(customDir);
                if (null != file) {
                    try {
                        file.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("LS-BLE", "failed to create custom log file path,has exception >> " + e.toString());
                    }
                }

                /**
                 * if custom log path is not unable to easy access，change to default paths
                 */
                if (null != file && file.exists() && file.isDirectory()) {
                    // Absolute path, without a trailing separator. The fallback paths below do end
                    // with a separator.
                    return file.getAbsolutePath();
                }
                Log.e("LS-BLE", "#LogPath.Default=" + customDir);
                // Reached when mkdirs failed or the path exists as a regular file.
                return getStorageDirectory(mContext, DefaultDir);
            }
            return getStorageDirectory(mContext, DefaultDir);
        } else {
            return getStorageDirectory(mContext, DefaultDir);
        }
    }


    /**
     * Get storage file path
     *
     * @param subDir sub directory
     * @return path
     */
    public static String getStorageDirectory(Context mContext, String subDir) {
        // Returns a path ending in File.separator, or "" if any step throws, so callers must
        // handle an empty result.
        try {
            // External storage root is preferred when it is mounted. Otherwise the app-private
            // files dir of mContext is used, so mContext must be non-null in that case.
            boolean hasExternalSdCard = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            StringBuffer path = new StringBuffer();
            if (hasExternalSdCard) {
                path.append(Environment.getExternalStorageDirectory().getPath() + File.separator);
            } else {
                path.append(mContext.getFilesDir().getAbsolutePath() + File.separator);
            }
            // A null subDir is appended as the text "null" and is not rejected.
            path.append(subDir + File.separator);
            File file = new File(path.toString());
            // The mkdirs result is not checked, so the returned path may not exist.
            if (!file.exists()) {
                file.mkdirs();
                System.err.println("nova-test,create file path >>" + path.toString());
            }
            return path.toString();
        }catch (Exception e){
            return "";
        }
    }



    /**
     * read object from specific path fil (object deserialization).
     *
     * @param file object file
     * @return Object, if file is invalid or cannot be deserialized,will return a null object.
     */
    public static Object readObject(File file) {
        // Any IOException or ClassNotFoundException is printed and the method returns null, so a
        // null result cannot be told apart from a missing file.
        Object obj = null;

        if (null != file && file.isFile() && file.exists()) {

            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                obj = ois.readObject();
                // Streams are closed only on success. When readObject throws, they are left open.
                ois.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
        return obj;
    }


    /**
     * @param data       data
     * @param targetFile target file
     * @return file object.
     */
    public static File writeBytes(byte[] data, File targetFile) {
        // Null or empty data, or a target that is not an existing regular file, returns null and
        // writes nothing. The file is never created here.
        if (data != null && data.length > 0) {
            if (null != targetFile && targetFile.exists() && targetFile.isFile()) {
                OutputStream os = null;
                try {
                    // Opening without the append flag truncates the file, so the previous contents
                    // are replaced.
                    os = new FileOutputStream(targetFile);
                    os.write(data);
                    os.flush();
                    os.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The file is returned even when the write threw, so a non-null result does not
                // prove the data was written.
                return targetFile;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * @param targetFile target file
     */
    public static byte[] readBytes(File targetFile) {
        // Returns null when the file cannot be opened. The buffer size comes from available() at
        // open time.
        FileInputStream fin = null;
        byte[] buffer = null;
        int i = 0, read = 0;
        final int len = 1024;
        try {
            fin = new FileInputStream(targetFile);
            buffer = new byte[fin.available()];
            // Each read continues where the previous one stopped. The loop ends when the buffer is
            // full or read returns 0 or -1, which happens at once for an empty file.
            while ((read = fin.read(buffer, i, buffer.length - i)) > 0) {
                i += read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * Appends data to the end of an existing file.
     *
     * @param targetFile target file
     * @return the file, or null if there is no data or the file is invalid
     */
    public static File appendBytes(byte[] newData, File targetFile) {
        if (newData != null && newData.length > 0) {
            if (null != targetFile && targetFile.exists() && targetFile.isFile()) {
                OutputStream os = null;
                try {
                    // The true flag appends after the existing bytes instead of truncating.
                    os = new FileOutputStream(targetFile, true);
                    os.write(newData);
                    os.flush();
                    os.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // As in writeBytes, this is returned even when the write failed.
                return targetFile;
            }
            return null;
        } else {
            return null;
        }
    }


    /**
     * The file of this name on the target path: created empty when it is missing, kept as it is
     * when it exists, so that appendBytes adds to it.
     *
     * @return file, or null
     */
    public static File resolveLogPath(Context mContext, String pathStr, String fileName) {
        if (null != pathStr && null != fileName) {
            File targetFile = new File(pathStr + File.separator + fileName);
            try {
                targetFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return targetFile;
        }
        return null;
    }

    /**
     * cereate empty file on the target path.
     *
     * @param pathStr  path
     * @param fileName file name
     * @return file
     */
    public static File createEmptyFile(Context mContext, String pathStr, String fileName) {
        // The parent directory must already exist. FileWriter does not create it and fails, which
        // returns null.
        if (null != pathStr && null != fileName) {
            File targetFile = null;
            try {
                targetFile = new File(pathStr + File.separator + fileName);
                // An existing file at this path is truncated to zero length.
                FileWriter fw = new FileWriter(targetFile);
                fw.write("");
                fw.flush();
                fw.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A failure to create or write the file yields null, the same result as null
                // arguments.
                return null;
            }
            return targetFile;
        }
        return null;
    }



}
