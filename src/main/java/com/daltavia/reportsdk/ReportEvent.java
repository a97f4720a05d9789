package com.daltavia.reportsdk;

/**
 * 上报事件的基类
 * 
 */
public abstract class ReportEvent {
}
