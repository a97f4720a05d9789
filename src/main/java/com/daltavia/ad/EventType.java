package com.daltavia.ad;

/**
 * Kinds of ad report events; a report stores the ordinal.
 */
enum EventType {
    DEVICE_INFO
}
