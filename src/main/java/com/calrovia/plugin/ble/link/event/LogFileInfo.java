/*
 * Describes one log file by parsing its name, which has the form MAC-yyyyMMdd_version(number).txt,
 * and scans a log directory for such files. listLogInfos filters a directory with LogFileFilter
 * and builds one instance per accepted file. findLatest uses that list to pick the newest file for
 * a device, and listExpired uses it to pick files older than a number of days. Dates are kept as
 * yyyyMMdd numbers made with the shared fileDateFormat, so comparing them as longs orders them by
 * calendar day. buildFileName works the other way and composes a name from the fields.
 */
package com.calrovia.plugin.ble.link.event;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.File;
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
     * Matches the counter suffix, such as "(1).txt"; parseNumber reads the digits between the
     * parentheses.
     */
    public static final String FILE_NAME_MORE_PATTERN = "\\(\\d+\\).txt";
    public static final String FILE_NAME_PATTERN = "^\\w{12}-\\d{8}_.*.txt$";
    /**
     * buildFileName fills this in the order mac, date, version, number, giving for example
     * A1B2C3D4E5F6-20141212_000(1).txt.
     */
    public static final String FILE_NAME_FORMAT = "%s-%s_%s(%s).txt";
    public static final String FILE_NAME_END_FORMAT = ".txt";

    /**
     * Shared by the static and instance methods here. A formatted date becomes an eight-digit
     * number such as 20141212, so the parsed longs sort in calendar order.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");

    private String filePath;
    private String deviceMac = "FFFFFFFFFFFF";
    /**
     * Day as a yyyyMMdd number. It stays 0 when the name holds no date, and 0 is below every real
     * date.
     */
    private long date;
    private String version = "000";
    private int number = 1;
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
     * When the file is null, missing or not a regular file, every field keeps its default.
     * Otherwise parsing can overwrite the defaults: deviceMac becomes null and date becomes 0 when
     * no MAC-date part is found, and number becomes 0 when there is no (n).txt suffix.
     */
    public LogFileInfo(File file) {
        if (file == null || !file.isFile() || !file.exists()) {
            return;
        }
        this.filePath = file.getAbsolutePath();
        // A1B2C3D4E5F6-20141212_000(1)
        String fileName = file.getName();
        this.deviceMac = parseDeviceMac(fileName);
        this.date = parseDate(fileName);
        this.number = parseNumber(fileName);
    }


    public LogFileInfo() {
    }

    @Override
    public String toString() {
        return "LogFileInfo{" +
                ", filePath='" + filePath + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", date=" + date +
                ", version='" + version + '\'' +
                ", number=" + number +
                ", fileDate='" + fileDate + '\'' +
                '}';
    }

    /**
     * 查找指定日志清单文件中给定的mac最新版本的日志文件
     */
    public static LogFileInfo findLatest(File file, String mac) {
        // Returns null in each of these cases: the directory is missing or has no log files, mac
        // is empty, no file for mac is dated today, or an exception is thrown. Among today's files
        // for mac, compared case-insensitively, the highest number wins. Because of >=, a tie goes
        // to the later entry, so numbers 1, 3, 3 in listing order pick the last one.
        try {
            List<LogFileInfo> infoList = LogFileInfo.listLogInfos(file);

            if (null == infoList || infoList.size() == 0 || TextUtils.isEmpty(mac))
                return null;

            long currDate = Long
                    .parseLong(fileDateFormat.format(new Date(System
                            .currentTimeMillis())));
            LogFileInfo maxFileInfo = null;
            File maxFile = null;
            List<File> fileList = new ArrayList<File>();
            for (LogFileInfo temp : infoList) {

                if (!mac.equalsIgnoreCase(temp.getDeviceMac())) {
                    continue;
                }

                fileList.add(new File(temp.getFilePath()));
                if (currDate == temp.getDate()) {
                    if (null == maxFileInfo) {
                        maxFileInfo = temp;
                        continue;
                    }

                    if (temp.getNumber() >= maxFileInfo.getNumber()) {
                        maxFileInfo = temp;
                        maxFile = new File(temp.getFilePath());
                    }
                }
            }

            if (null != maxFile && fileList.size() > 0)
                fileList.remove(maxFile);

            return maxFileInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<File> listExpired(File file, int expired) {
        try {

            // Returns null rather than an empty list when the directory is missing or has no log
            // files, and also on any exception.
            List<LogFileInfo> infoList = LogFileInfo.listLogInfos(file);

            if (null == infoList || 0 == infoList.size())
                return null;

            // The cutoff day is now minus expired days. With expired 7 on 20141212 the cutoff is
            // 20141205, and files dated on or before it are returned. A file whose name had no
            // date carries date 0, so it is returned whenever its path was recorded.
            Date curdate = new Date(
                    System.currentTimeMillis() - (3600 * 1000 * 24L * expired));
            long currDate = Long.parseLong(fileDateFormat.format(curdate));
            List<File> fileList = new ArrayList<File>();
            Map<String, List<File>> sameFileMap = new ConcurrentSkipListMap<String, List<File>>();

            for (LogFileInfo temp : infoList) {
                if (temp.getDate() <= currDate && temp.getFilePath() != null) {
                    fileList.add(new File(temp.getFilePath()));
                } else {
                    if (temp.getDeviceMac() == null || temp.getDeviceMac().equalsIgnoreCase("FFFFFFFFFFFF"))
                        continue;

                    if (!sameFileMap.containsKey(temp.getDeviceMac())) {
                        sameFileMap.put(temp.getDeviceMac(), new ArrayList<>());
                    } else {
                        if (temp.getFilePath() != null)
                            sameFileMap.get(temp.getDeviceMac()).add(new File(temp.getFilePath()));
                    }

                }
            }

            return fileList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses today's date, not the date field. For example, mac A1B2C3D4E5F6, version 000 and number
     * 1 on 20141212 give logPath/A1B2C3D4E5F6-20141212_000(1).txt.
     */
    public String buildFileName(String logPath) {
        Date currentDate = new Date(System.currentTimeMillis());
        String dateString = fileDateFormat.format(currentDate);
        String fileName = String.format(FILE_NAME_FORMAT, deviceMac, dateString, version, number);
        return logPath + File.separator + fileName;
    }

    /**
     * matches() needs the whole name to fit FILE_NAME_PATTERN, whereas the parsers below use
     * find() and accept a match anywhere in the name.
     */
    static boolean isLogFileName(String fileName) {
        Pattern pattern = Pattern.compile(FILE_NAME_PATTERN);
        Matcher matcher = pattern.matcher(fileName);
        return matcher.matches();
    }


    /**
     * Takes the first MAC-date run in the name and keeps the part after its dash, so
     * A1B2C3D4E5F6-20141212_000(1).txt yields 20141212. Returns 0 when nothing matches or parsing
     * throws.
     */
    private long parseDate(String fileName) {
        try {
            // A1B2C3D4E5F6-20141212
            Pattern pattern = Pattern.compile("\\w{12}-\\d{8}");
            Matcher matcher = pattern.matcher(fileName);
            long date = 0;
            if (matcher != null && matcher.find()) {
                String[] macDate = matcher.group().split("-");
                if (macDate.length >= 2) {
                    this.fileDate = macDate[1].substring(0, 8);
                    date = Long.parseLong(macDate[1].substring(0, 8));
                }
            }
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Reads the digits inside the (n).txt suffix, so (12).txt gives 12. Returns 0 when there is no
     * suffix or when parsing throws, for instance when the digits exceed int range.
     */
    private int parseNumber(String fileName) {
        try {
            // A1B2C3D4E5F6-20141212_000(1)
            Pattern pattern = Pattern.compile(FILE_NAME_MORE_PATTERN);
            Matcher matcher = pattern.matcher(fileName);
            int number = 0;
            if (matcher.find()) {
                String suffix = matcher.group();
                suffix = suffix.substring(suffix.indexOf("(") + 1,
                        suffix.indexOf(")"));
                number = Integer.parseInt(suffix);
            }
            return number;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Uses the same match as parseDate but keeps the twelve characters before the dash. Returns
     * null when nothing matches.
     */
    private String parseDeviceMac(String fileName) {
        try {
            // A1B2C3D4E5F6-20141212_000(1)
            Pattern pattern = Pattern.compile("\\w{12}-\\d{8}");
            Matcher matcher = pattern.matcher(fileName);
            String deviceMac = null;
            if (matcher != null && matcher.find()) {
                String[] macDate = matcher.group().split("-");
                if (macDate.length >= 2) {
                    deviceMac = macDate[0];
                }
            }
            return deviceMac;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null, not an empty list, when the directory is missing, listing fails or no name
     * passes LogFileFilter. Otherwise there is one entry per accepted file, in listFiles order,
     * which is unspecified.
     */
    private static List<LogFileInfo> listLogInfos(File logsFile) {
        if (logsFile == null || !logsFile.exists() || !logsFile.isDirectory()) {
            return null;
        }
        File[] logFiles;
        try {
            logFiles = logsFile.listFiles(new LogFileFilter());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        List<LogFileInfo> infoList = null;
        if (logFiles != null && logFiles.length > 0) {
            infoList = new ArrayList<>();
            for (File file : logFiles) {
                LogFileInfo info = new LogFileInfo(file);
                infoList.add(info);
            }
        }
        return infoList;
    }
}
