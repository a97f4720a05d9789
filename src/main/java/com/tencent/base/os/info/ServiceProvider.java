package com.tencent.base.os.info;

public enum ServiceProvider {
    NONE("N/A"), CHINA_MOBILE("CMCC"), CHINA_UNICOM("UNICOM"), CHINA_TELECOM("CMCT");

    private final String name;

    ServiceProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** By the SIM's operator code (MCC+MNC). */
    static ServiceProvider fromOperator(String op) {
        if (op == null) return NONE;
        if (op.startsWith("46000") || op.startsWith("46002") || op.startsWith("46007")) return CHINA_MOBILE;
        if (op.startsWith("46001") || op.startsWith("46006")) return CHINA_UNICOM;
        if (op.startsWith("46003") || op.startsWith("46005") || op.startsWith("46011")) return CHINA_TELECOM;
        return NONE;
    }
}
