package com.yy.yylogger.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * Zips the plain files (directories are skipped) by name into zipPath. False when there is
     * nothing to zip or writing fails.
     */
    public static boolean zipFiles(File[] files, String zipPath) {
        List<File> plain = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    plain.add(file);
                }
            }
        }
        if (plain.isEmpty()) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : plain) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    FileUtils.copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            new File(zipPath).delete();
            return false;
        }
        return true;
    }
}
