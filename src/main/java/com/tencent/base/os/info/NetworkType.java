package com.tencent.base.os.info;

public enum NetworkType {NONE, WIFI, MOBILE, ETHERNET}
