/*
 * Reports a file's size in megabytes rounded to two decimals, and uses 0 when the file is missing
 * or cannot be opened.
 */
package com.here.chat.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

public final class FileSizeUtils {

    public static double getFileSizeMb(String filePath) {
        long blockSize = 0;
        final File file = new File(filePath);
        try {
            if (file.exists()) {
                final FileInputStream fis = new FileInputStream(file);
                blockSize = fis.available();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roundToTwoDecimals(blockSize);
   }

    private static double roundToTwoDecimals(long unitSize) {
        // Example: 1572864 bytes is 1.5 MiB, formatted as "1.50" and parsed back to 1.5; zero
        // bytes formats as ".00", which parses to 0.0.
        DecimalFormat df = new DecimalFormat("#.00");
        final double doubleSizeMb = 0.00;
        double measureUnit = 1024 * 1024;
        double sizeMb =  unitSize / measureUnit;

        try {
            return Double.valueOf(df.format(sizeMb));
        } catch (NumberFormatException ex) {
            return doubleSizeMb;
        }
    }

}
