/*
 * Turns an update-description XML string into an UpdateInfo by walking it with Android's pull
 * parser. Each recognised start tag is matched without regard to case, and its text is read into
 * the matching field. Unknown tags and all other events are skipped. Any exception is caught, so
 * the caller always gets an object holding whatever fields were set before the failure.
 */
package com.melrelor.checkupdate.parser;

import android.util.Xml;

import com.melrelor.checkupdate.UpdateInfo;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

public final class UpdateInfoParser {

    public static UpdateInfo parse(String xmlString) {
        UpdateInfo updateInfo = new UpdateInfo();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new ByteArrayInputStream(
                    xmlString.getBytes()), "utf-8");
            int event = parser.getEventType();
            // Only START_TAG events do work; text, end tags and the document start just advance
            // the loop.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        // nextText consumes the element's text and its end tag, so the next() call
                        // below resumes after this element.
                        if (tag.equalsIgnoreCase("updatable")) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // other text, including empty text, gives false.
                            updateInfo.setCanUpdate(Boolean.parseBoolean(parser.nextText())); // 该版本是否可用
                        } else if (tag.equalsIgnoreCase("version")) {
                            updateInfo.setNewVersionName(parser.nextText()); // 新版本名称
                        } else if (tag.equalsIgnoreCase("description")) {
                            updateInfo.setVersionDescribtion(parser.nextText()); // 版本描述
                        } else if (tag.equalsIgnoreCase("forced")) {
                            updateInfo.setMustUpdate(Boolean.parseBoolean(parser.nextText())); // 是否强制升级
                        } else if (tag.equalsIgnoreCase("md5")) {
                            updateInfo.setMd5(parser.nextText()); // md5
                        } else if (tag.equalsIgnoreCase("url")) {
                            updateInfo.setApkUrl(parser.nextText()); // 新版APK的下载地址
                        } else if (tag.equalsIgnoreCase("version_code")) {
                            updateInfo.setVersionCode(parser.nextText());
                        }
                        break;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.toString();
        }
        // Fields whose tags were absent keep whatever UpdateInfo's constructor gave them.
        return updateInfo;
    }
}
