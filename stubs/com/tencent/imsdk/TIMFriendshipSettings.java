// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** Which profile fields the friendship part syncs; the app takes the defaults. */
public class TIMFriendshipSettings {
}
