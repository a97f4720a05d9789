package com.tencent.wns.http;

import java.util.Map;

/**
 * Process-wide shared slot with public mutable fields and no locking; callers must coordinate
 * their own access.
 */
public final class HttpCache
{
  private static final HttpCache INSTANCE = new HttpCache();
  public Map<String, Object> bodyMap;
  public Map<String, Object> headerMap;
  /**
   * A value of 0 means nothing has been stored yet.
   */
  public long timestamp = 0;

  private HttpCache()
  {
  }

  public static HttpCache getInstance()
  {
    return INSTANCE;
  }
}
