/*
 * Captures the generic list type so Gson can deserialize FaceSendFailBean entries.
 */
package com.here.chat.logic.manager

import com.google.gson.reflect.TypeToken
import java.util.concurrent.CopyOnWriteArrayList

class FaceSendFailTypeToken internal constructor() : TypeToken<CopyOnWriteArrayList<FaceSendFailBean>>()
