package com.tencent.wns.service;

/** The running service-side WnsService, while WnsMain exists. */
public final class ServiceHolder {
    public static volatile WnsService service;
}
