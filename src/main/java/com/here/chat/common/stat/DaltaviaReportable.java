package com.here.chat.common.stat;

/**
 * Marker interface with no methods; BaseEvent.toString only checks whether it is present.
 */
public interface DaltaviaReportable {
}
