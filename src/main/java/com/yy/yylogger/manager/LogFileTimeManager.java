/*
 * Appends log text to one file per day in a directory, keeping the file in use in currentFile. A
 * file's creation time is read back from its own name. writeLog asks isExpired whether that stamp
 * falls on an earlier day than now, and calls selectFile when it does or when no file is cached.
 * selectFile reuses the newest matching file while it is from the current day. Otherwise it
 * deletes the oldest file when seven or more exist and creates a new timestamped one.
 */
package com.yy.yylogger.manager;

import com.yy.yylogger.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 规则：
 * 最多保存7个日志文件，即当创建第8个文件时，则会删除最早创建的那个日志文件
 * 每个文件最多保存1天的日志，即当创建第2天的文件时，会新建一个日志文件
 * 总之，假如连续7天都有日志输出，则会删除最早创建的那个日志文件
 */
public class LogFileTimeManager implements ILogFileManager {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private File currentFile;

    private String directory;
    private String prefix;

    public LogFileTimeManager(String directory, String prefix) {
        this.directory = directory;
        this.prefix = prefix;
    }

    @Override
    public void writeLog(String log) {
        if (currentFile == null || isExpired(currentFile)) {
            currentFile = selectFile();
        }
        if (currentFile != null) {
            FileUtils.appendToFile(log, currentFile.getPath());
        }
    }

    /**
     * Both times become whole days since the epoch by integer division of UTC milliseconds, so
     * days roll over at UTC midnight whatever the local zone. For example, a file stamped on day n
     * is expired from the first write on day n+1. A name that does not parse is treated as not
     * expired, so that file stays in use.
     */
    private boolean isExpired(File file) {
        try {
            String date = extractTimestamp(file.getName());
            Date fileDate = dateFormat.parse(date);
            // 86400000 ms = one day
            long fileTimeDay = fileDate.getTime() / 86400000L;

            Date now = new Date();
            long nowTimeDay = now.getTime() / 86400000L;
            return nowTimeDay > fileTimeDay;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private String extractTimestamp(String fileName) {
        // Takes the text after the prefix and its '_', so a prefix may itself contain '_'.
        return fileName.substring(prefix.length() + 1, fileName.indexOf(".txt"));
    }

    private File selectFile() {
        File[] logFiles = new File(directory).listFiles(logFileFilter);
        if (logFiles == null || logFiles.length == 0) {
            return createFile();
        } else {
            List<File> files = sortFiles(logFiles);
            File recentFile = files.get(files.size() - 1);
            if (!isExpired(recentFile)) {
                return recentFile;
            } else {
                final int ROLLOVER_THRESHOLD = 7;
                // Pruning happens only when a new file is about to be created. With seven files,
                // the oldest is deleted and a new one is added, which leaves seven.
                if (logFiles.length >= ROLLOVER_THRESHOLD) {
                    File elderFile = files.get(0);
                    FileUtils.deleteFile(elderFile);
                }
                return createFile();
            }
        }
    }

    private File createFile() {
        return FileUtils.createFile(directory + "/" + prefix + "_" + dateFormat.format(new Date()) + ".txt");
    }

    private FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return name.startsWith(prefix) && name.endsWith(".txt");
        }
    };

    private List<File> sortFiles(File[] files) {
        List<File> result = Arrays.asList(files);
        Collections.sort(result, new FileComparator());
        return result;
    }

    /**
     * order chronologically, from the oldest to the most recent
     */
    private class FileComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareModified((File) lhs, (File) rhs);
        }

        public int compareModified(File f1, File f2) {
            if (f1.lastModified() < f2.lastModified()) {
                return -1;
            }
            return 1;
        }
    }
}
