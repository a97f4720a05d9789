package com.tencent.wns.service.upload;

public interface UploadCallback {
    void onUploadResult(boolean success);
}
