// Stand-in for the Umeng push SDK (com.umeng.message): one pushed message; custom is an app-defined payload.
package com.umeng.message.entity;

public class UMessage {
    public String custom;

    public UMessage(String custom) {
        this.custom = custom;
    }
}
