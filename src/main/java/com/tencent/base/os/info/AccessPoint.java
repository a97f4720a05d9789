package com.tencent.base.os.info;

public enum AccessPoint {
    NONE("none");

    private final String name;

    AccessPoint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
