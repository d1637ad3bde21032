/*
 * Describes device log files named as a twelve-character device id, a dash, a yyyyMMdd day, an
 * underscore, a version and a bracketed sequence number ending in .txt. Instances parse the id,
 * day and number out of such a name and can build new names from the same fields. Static helpers
 * scan a directory through getLogFile, which keeps only matching names and wraps each in an
 * instance. getEdiableFile then picks today's highest-numbered file for one device, and
 * getHistoryFiles separates expired files from per-device groups handed to ZipHelper.
 */
package com.calrovia.plugin.ble.link.log;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.calrovia.plugin.ble.utils.ZipHelper;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileInfo {

    /**
     * Shared day format for every date built here; its output is also parsed as a long, and eight
     * fixed-width digits compare numerically in calendar order.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Arguments are device id, day, version and number, so the defaults give
     * FFFFFFFFFFFF-<day>_000(1).txt.
     */
    public static final String FILE_NAME_FORMAT = "%s-%s_%s(%s).txt";
    public static final String FILE_NAME_END_FORMAT = ".txt";
    /**
     * Needs twelve word characters, a dash, eight digits and an underscore, then anything up to a
     * txt ending; getLogFile filters directory entries with it.
     */
    public static final String FILE_NAME_PATTERN = "^\\w{12}-\\d{8}_.*.txt$";
    /**
     * Used with find() rather than matches(), so it locates the bracketed index at the end of a
     * full name.
     */
    public static final String FILE_NAME_MORE_PATTERN = "\\(\\d+\\).txt";

    private String filePath;
    /**
     * Placeholder kept when nothing is parsed; getHistoryFiles leaves files carrying it out of the
     * device groups.
     */
    private String deviceMac = "FFFFFFFFFFFF";
    /**
     * Day as a yyyyMMdd number, or 0 when the name has no id-dash-date part.
     */
    private long date;
    /**
     * Never read from a file name, so it stays 000 unless set.
     */
    private String version = "000";
    /**
     * The default 1 survives only for instances not built from a name, because parsing gives 0
     * when no bracketed index is found.
     */
    private int number = 1;

    public ArrayList<File> getOldFiles() {
        return oldFiles;
    }

    public void setOldFiles(ArrayList<File> oldFiles) {
        this.oldFiles = oldFiles;
    }

    /**
     * Filled only on the instance getEdiableFile returns, with the same device's files from any
     * day.
     */
    private ArrayList<File> oldFiles;


    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    /**
     * Eight-digit day text, written as a side effect of parseFileCreateDate.
     */
    private String fileDate;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }


    /**
     * Null, missing or non-regular files return early, leaving the defaults and a null path. A
     * name without the id-date part sets deviceMac to null and date to 0.
     */
    public LogFileInfo(File file) {
        if (file == null || !file.isFile() || !file.exists()) {
            return;
        }
        this.filePath = file.getAbsolutePath();
        String fileName = file.getName();
        this.deviceMac = parseDeviceMac(fileName);
        this.date = parseFileCreateDate(fileName);
        this.number = parseFileIndex(fileName);
    }


    /**
     * Same parsing as the File constructor but without a path.
     */
    public LogFileInfo(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        this.deviceMac = parseDeviceMac(fileName);
        this.date = parseFileCreateDate(fileName);
        this.number = parseFileIndex(fileName);
    }

    public LogFileInfo() {

    }

    @Override
    public String toString() {
        return "LogFileInfo{"
                + ", filePath='" + filePath + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", date=" + date +
                ", version='" + version + '\'' +
                ", number=" + number +
                ", fileDate='" + fileDate + '\'' +
                '}';
    }

    /**
     * 获取最后写入磁盘的指定设备日志（编辑保存日志前调用此下方法）
     *
     * @param filePath
     * @param deviceMac
     * @return
     */
    public static LogFileInfo getEdiableFile(File filePath, String deviceMac) {
        // Returns null when the directory yields no log files, deviceMac is empty, no file of that
        // device is dated today, or an exception is thrown.
        try {
            List<LogFileInfo> files = getLogFile(filePath);
            if (files == null || files.size() == 0 || TextUtils.isEmpty(deviceMac)) {
                return null;
            }
            // Today as yyyyMMdd, parsed so it can be compared numerically with each file's date.
            String currentDate = fileDateFormat.format(new Date(System.currentTimeMillis()));
            //读取当前日期文件
            long date = Long.parseLong(currentDate);
            LogFileInfo editableFile = null;
            ArrayList<File> oldfiles = new ArrayList<>();
            File currentFile = null;

            for (LogFileInfo item : files) {
                if (!deviceMac.equalsIgnoreCase(item.getDeviceMac())) {//过滤掉非指定设备文件
                    continue;
                }
                // Added before the date check, so the list holds this device's files from every
                // day, not only today's.
                oldfiles.add(new File(item.getFilePath()));

                if (date != item.getDate()) { //跳过非当天的log文件
                    continue;
                }
                // Among today's files the highest number wins, and >= lets a later-listed file win
                // a tie; today's (1), (3), (2) end on (3).
                if (editableFile == null) {
                    editableFile = item;
                    continue;
                }
                if (item.getNumber() >= editableFile.getNumber()) {
                    editableFile = item;
                    currentFile = new File(item.getFilePath());
                }

            }
            //oldfiles不包含当前编辑log文件
            if (currentFile != null && oldfiles.size() > 0) {
                // File equality compares paths, so this drops the chosen file and leaves only the
                // others.
                oldfiles.remove(currentFile);
            }
            if (editableFile != null) {
                editableFile.setOldFiles(oldfiles);
            }
            return editableFile;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取过期日志文件，并压缩其余历史日志
     *
     * @param filePath 日志存储整目录
     * @param day      保留最近N天文件
     * @return
     */
    public static List<File> getHistoryFiles(File filePath, int day) {
        // Returns null when there are no log files or an exception occurs; otherwise the expired
        // list, which may be empty.
        try {
            List<LogFileInfo> allfiles = getLogFile(filePath);
            if (allfiles == null || allfiles.size() == 0) {
                return null;
            }
            final long DAY_IN_MS = 1000 * 60 * 60 * 24;

            // With day 7, agoTime is the day seven 24-hour periods back, and any file dated on or
            // before it counts as expired.
            Date agoDate = new Date(System.currentTimeMillis() - (DAY_IN_MS * day));
            long agoTime = Long.parseLong(fileDateFormat.format(agoDate));
            //过期文件
            List<File> files = new ArrayList<>();
            // Keyed and sorted by device id, holding non-expired files for compression.
            Map<String, List<File>> logfiles = new ConcurrentSkipListMap<>();
            for (LogFileInfo file : allfiles) {
                //收集过期文件
                if (file.getDate() <= agoTime && file.getFilePath() != null) {
                    files.add(new File(file.getFilePath()));
                    continue;
                }
                // Files with the placeholder id or no parsed id are neither listed as expired nor
                // grouped.
                if (file.getDeviceMac() == null || file.getDeviceMac().equalsIgnoreCase("FFFFFFFFFFFF")) {
                    continue;
                }

                String key = file.getDeviceMac();

                if (!logfiles.containsKey(key)) {
                    logfiles.put(key, new ArrayList<File>());
                    continue;

                }
                if (file.getFilePath() != null) {
                    logfiles.get(key).add(new File(file.getFilePath()));
                }
            }
            //历史压缩
            ZipHelper.zipHistoryFiles(logfiles, filePath);

            return files;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 格式化
     *
     * @param filePath
     * @return
     */
    public String formatFilePath(String filePath) {

        // Uses today's date, not the date field. With number 2, the name ends in (2).txt and is
        // joined to the given directory.
        String fileDate = fileDateFormat.format(new Date(System.currentTimeMillis()));
        String fileName = String.format(FILE_NAME_FORMAT, deviceMac, fileDate, version, number);
        return filePath + File.separator + fileName;


    }

    /**
     * Recompiles the pattern on each call; matches() requires the whole name to fit.
     */
    private static boolean matchesFileName(String fileName) {
        String patternStr = FILE_NAME_PATTERN;
        boolean result = false;

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(fileName);

        result = matcher.matches();
        return result;

    }

    private long parseFileCreateDate(String fileName) {
        long time = 0;
        try {
            // Takes the first id-dash-eight-digits run. \w excludes the dash, so the split yields
            // the date as the second part, stored as text and as a long.
            String patternStr = "\\w{12}-\\d{8}"; //device_mac-20180224
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(fileName);
            String result = null;
            if (matcher != null && matcher.find()) {
                result = matcher.group();
                String[] tmp = result.split("-");
                if (tmp.length >= 2) {
                    fileDate = tmp[1].substring(0, 8);
                    time = Long.parseLong(tmp[1].substring(0, 8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;

    }

    private int parseFileIndex(String fileName) {
        int number = 0;
        try {
            String patternStr = FILE_NAME_MORE_PATTERN; //device_mac-20180224_version(数字).txt
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(fileName);

            if (matcher.find()) {
                String result = matcher.group();
                // Reads the digits between the brackets, so (12).txt gives 12. A value too large
                // for an int is caught and leaves 0.
                number = Integer.parseInt(result.substring(result.indexOf("(") + 1, result.indexOf(")")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;


    }

    private String parseDeviceMac(String fileName) {
        String deviceMac = null;
        try {
            // Same match as parseFileCreateDate, keeping the part before the dash with its case
            // unchanged; null when absent.
            String patternStr = "\\w{12}-\\d{8}"; //device_mac-20180224
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(fileName);
            String result = null;
            if (matcher != null && matcher.find()) {
                result = matcher.group();
                String[] tmp = result.split("-");
                if (tmp.length >= 2) {
                    deviceMac = tmp[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceMac;

    }

    /**
     * Returns null rather than an empty list for a missing path, a non-directory, a listing
     * failure or no matching names, so callers test for null.
     */
    private static List<LogFileInfo> getLogFile(File filePath) {
        if (filePath == null || !filePath.exists() || !filePath.isDirectory()) {
            return null;
        }

        File[] list = null;

        try {
            //过滤文件
            list = filePath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    boolean result = matchesFileName(pathname.getName());
                    return result;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // listFiles gives null on an I/O error as well as when nothing matches.
        if (list == null || list.length <= 0) {
            return null;
        }

        List<LogFileInfo> files = new ArrayList<>();
        // A matching directory still becomes an entry, but with default fields and a null path,
        // which getHistoryFiles checks before building a File.
        for (File file : list) {
            LogFileInfo fileInfo = new LogFileInfo(file);
            files.add(fileInfo);
        }
        return files;


    }


    /**
     * Today's day text in the same format formatFilePath places in new names.
     */
    public String getCurrentDate() {
        return fileDateFormat.format(new Date(System.currentTimeMillis()));
    }


}
