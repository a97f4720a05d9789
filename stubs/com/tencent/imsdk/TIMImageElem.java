// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import java.util.ArrayList;

/** An image: the sender's local path, and after upload its thumbnail (198), large (720) and original sizes. */
public class TIMImageElem extends TIMElem {
    private String path = "";
    final ArrayList<TIMImage> imageList = new ArrayList<>();
    volatile int taskId;
    volatile int uploadingProgress;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getUploadingProgress() {
        return uploadingProgress;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }

    @Override
    TIMElem forPeer() {
        TIMImageElem copy = new TIMImageElem();
        copy.imageList.addAll(imageList);
        copy.uploadingProgress = 100;
        return copy;
    }
}
