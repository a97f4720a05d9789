// Stand-in for the QQ Connect SDK (com.tencent.tauth), which can't be had: the callback of its requests.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
