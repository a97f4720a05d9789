package com.tencent.wns.client.error;

import java.nio.charset.Charset;

public final class WnsErrorCodes {
    /** The error text as the business buffer of a failed result. */
    public static byte[] errorBytes(int code) {
        return ErrorMessageTable.getMessage(code).getBytes(Charset.forName("UTF-8"));
    }

    /** Transient failures: timeouts, a lost or unbound service, a busy servant. */
    public static boolean needRetry(int code) {
        return code == 514 || code == 515 || code == 527 || code == 528 || code == 605;
    }
}
