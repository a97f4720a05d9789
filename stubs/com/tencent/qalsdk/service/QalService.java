// Stand-in for the IM SDK's connection service (the maker's SDK is not served by any registry).
package com.tencent.qalsdk.service;

import android.content.Context;

/** Holds the application context that the IM SDK was started with. */
public class QalService {
    public static Context context;
}
