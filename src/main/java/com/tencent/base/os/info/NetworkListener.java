package com.tencent.base.os.info;

public interface NetworkListener {
    void onNetworkChanged();
}
