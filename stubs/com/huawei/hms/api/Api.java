// Stand-in for the Huawei HMS SDK (com.huawei.hms): names an API a client is built with.
package com.huawei.hms.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
