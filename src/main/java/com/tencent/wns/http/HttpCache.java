/*
 * Process-wide single instance holding URL black and white list maps and a request time in public
 * fields.
 */
package com.tencent.wns.http;

import java.util.Map;

public final class HttpCache
{
  private static final HttpCache INSTANCE = new HttpCache();
  public Map<String, Object> urlBlackList;
  public Map<String, Object> urlWhiteList;
  public long requestTime = 0;

  private HttpCache()
  {
  }

  public static HttpCache getInstance()
  {
    return INSTANCE;
  }
}
