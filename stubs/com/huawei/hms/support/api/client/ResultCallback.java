// Stand-in for the Huawei HMS SDK (com.huawei.hms.support.api.client): receives a request's result.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
