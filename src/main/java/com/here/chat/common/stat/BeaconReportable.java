/*
 * Implemented by events that send themselves to Beacon through report.
 */
package com.here.chat.common.stat;

public interface BeaconReportable {

    public void report();
}
