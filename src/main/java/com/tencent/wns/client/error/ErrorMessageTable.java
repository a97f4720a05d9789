package com.tencent.wns.client.error;

/** The text for a WNS error code. */
public final class ErrorMessageTable {
    public static String getMessage(int code) {
        switch (code) {
            case 0: return "success";
            case 514: return "connection lost";
            case 515: return "request timed out";
            case 516: case 517: return "bad packet from server";
            case 519: return "no network";
            case 520: return "尚未建立安全通道";
            case 526: return "packet could not be built";
            case 527: case 530: return "response timed out";
            case 528: return "WNS service unavailable";
            case 536: return "invalid arguments";
            case 539: return "success but no data";
            case 554: return "decrypt failed";
            case 555: case 556: return "decompress failed";
            case 562: return "connection could not start";
            case 563: return "command alias unknown";
            case 601: return "reply could not be read";
            case 602: case 603: return "WNS service could not be bound";
            case 605: return "busy, try again";
            case 901: return "not supported in quick verification mode";
            case 1915: return "对不起，您的QQ号码没有获得内测资格，请下载外网正式版使用。";
            case 2103: return "login refused, retry later";
            default: return "WNS error " + code;
        }
    }
}
