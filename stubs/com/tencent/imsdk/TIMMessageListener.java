// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import java.util.List;

/** Gets the messages that reach the logged-in user; true stops the later listeners. */
public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> messages);
}
