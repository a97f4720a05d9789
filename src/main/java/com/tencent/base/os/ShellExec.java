package com.tencent.base.os;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ShellExec {
    /** Runs the command and returns its output, or "" when it fails or does not end within the time. */
    public static String exec(String cmd, long timeoutMs) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            final InputStream in = p.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[4096];
                    int n;
                    try {
                        while ((n = in.read(buf)) > 0) {
                            synchronized (out) {
                                out.write(buf, 0, n);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            reader.start();
            reader.join(timeoutMs);
            synchronized (out) {
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (p != null) p.destroy();
        }
    }
}
