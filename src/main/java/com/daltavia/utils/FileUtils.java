/*
 * Static file helpers built on java.io: read a whole file as UTF-8 text, write a string over a
 * file, copy, delete and rename. Most failures come back as null or false. writeFile is the
 * exception, because it passes IOException on to the caller.
 */
package com.daltavia.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileUtils {

    private FileUtils() {

    }

    private static final String fileUtilsTag = FileUtils.class.getSimpleName();


    public static String readFile(File file) {
        // Returns null when the file does not exist or cannot be read.
        return readFileText(file);
    }

    public static void writeFile(String wt, File file) throws IOException {
        BufferedWriter buffer = null;
        try {
            // createNewFile does nothing if the file already exists. FileWriter is opened without
            // append, so any existing content is replaced. A missing parent directory makes this
            // throw IOException.
            file.createNewFile();
            buffer = new BufferedWriter(new FileWriter(file));
            buffer.write(wt);
            // Closing inside the try flushes the buffered text, so a flush error reaches the
            // caller. The second close in finally then has no effect.
            buffer.close();
        }finally {
            if (buffer != null) {
                try {
                    // A failure while closing here is swallowed; it only arises after an earlier
                    // write or close has already thrown.
                    buffer.close();
                } catch (IOException localIOException) {
                }
            }
        }
    }

    private static String readFileText(File file) {
        String rt = null;
        // A missing file returns null without throwing.
        if (file.exists()) {
            InputStream fs = null;
            try {
                fs = new FileInputStream(file);
                // rt is only set after readStream returns, so a read error leaves it null and no
                // partial text is returned.
                rt = readStream(fs);
            }catch(IOException e){
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e2) {
                    }
                }
            }   
        }      
        return rt;
    }

    private static String readStream(InputStream paramFileInputStream) throws IOException {
        // Text is always decoded as UTF-8, not the platform default.
        InputStreamReader isReader = new InputStreamReader(paramFileInputStream, "utf-8");
        StringBuilder localStringBuilder = new StringBuilder();
        BufferedReader localBufferedReader = new BufferedReader(isReader);
        String str;
        while ((str = localBufferedReader.readLine()) != null) {
            // Every line gets a "\n" after it, so "a\r\nb" becomes "a\nb\n", and an empty file
            // gives "".
            localStringBuilder.append(str).append("\n");
        }
        return localStringBuilder.toString();
    }

    /** Copies src to dest (replacing dest); false when src can't be read or dest written. */
    public static boolean copy(String src, String dest) {
        // Try-with-resources closes both streams. A failure to open or read returns false, and
        // dest may be left partly written.
        try (InputStream in = new FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system, and File.delete also returns
        // false for a missing file.
        return path != null && new File(path).delete();
    }

    // Tries the rename up to three times.
    public static boolean renameFile(String src, String dest) {
        boolean rt = false;
        File file1 = new File(src);
        File file2 = new File(dest);

        // max counts failed attempts. The attempts run straight after each other with no pause.
        int max = 0;
        while (true) {
            if (file1.renameTo(file2)) {
                rt = true;
                break;
            } else {
                if (++max >= 3) {
                    break;
                }
            }
        }

        return rt;
    }

}
