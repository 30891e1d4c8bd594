/*
 * Appends log text to size-capped files in one directory, keeping the file in use in currentFile.
 * Each writeLog checks the cached file's length and calls selectFile when there is no file yet or
 * it has reached the cap. selectFile lists the files that match the prefix filter and orders them
 * from oldest to newest by modification time. It then deletes the oldest when there are too many,
 * and reuses the newest unless it is full, in which case it creates a new timestamped file.
 */
package com.yy.yylogger.manager;

import com.yy.yylogger.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A {@link ILogFileManager} that writes log statements to files in a directory, starting a new file once the
 * current one reaches 2.5 MB and deleting the oldest file when more than nine exist.
 */
public class LogFileSizeManager implements ILogFileManager {

    /**
     * Shared by every instance, this gives file names shaped like prefix_yyyy-MM-dd_HH_mm_ss.txt,
     * with one-second resolution.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private File currentFile;

    private String directory;
    private String prefix;

    public LogFileSizeManager(String directory, String prefix) {
        this.directory = directory;
        this.prefix = prefix;
    }

    @Override
    public void writeLog(String log) {
        // 2621440 bytes = 2.5 MB
        if (currentFile == null || currentFile.length() >= 2621440L) {
            // Runs on the first write and after each rollover. The cap is checked before
            // appending, so one write can take a file past 2.5 MB: 2621000 bytes plus a 1000-byte
            // write gives 2622000.
            currentFile = selectFile();
        }
        if (currentFile != null) {
            FileUtils.appendToFile(log, currentFile.getPath());
        }
    }

    private File selectFile() {
        // listFiles returns null when the directory does not exist or cannot be read, and that
        // case is handled the same way as an empty directory.
        File[] logFiles = new File(directory).listFiles(logFileFilter);
        if (logFiles == null || logFiles.length == 0) {
            return createFile();
        } else {
            List<File> files = sortFiles(logFiles);
            final int ROLLOVER_THRESHOLD = 9;
            // Pruning happens on every selection that finds ten or more files, and only one file
            // is deleted per call.
            if (logFiles.length > ROLLOVER_THRESHOLD) {
                File elderFile = files.get(0);
                FileUtils.deleteFile(elderFile);
            }
            File recentFile = files.get(files.size() - 1);
            if (recentFile.length() < 2621440L) {
                return recentFile;
            } else {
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
