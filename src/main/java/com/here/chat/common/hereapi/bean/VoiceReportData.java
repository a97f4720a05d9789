/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.here.chat.common.hereapi.bean;

public class VoiceReportData
{

}
