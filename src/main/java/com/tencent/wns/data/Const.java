package com.tencent.wns.data;

public final class Const {
    /** How the business logs in: SIMPLE (anonymous wid) or IM. */
    public enum BusinessType {SIMPLE, IM}
}
