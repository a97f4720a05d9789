package com.tencent.wns.client.code;

/** Translates the service's detailed codes into the codes the app sees. */
public final class WnsErrorCode {
    public static int toWnsCode(int code) {
        switch (code) {
            case 514: case 515: case 527: case 530:
                return 515; // timeouts
            case 516: case 517: case 526: case 554: case 555: case 556: case 601:
                return 526; // packet errors
            default:
                return code;
        }
    }
}
