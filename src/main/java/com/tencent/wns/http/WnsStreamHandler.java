/*
 * URL stream handler, shared through one singleton, that opens https URLs as
 * DelegatingHttpsConnection and every other URL as a WnsHttpUrlConnection sent through the WNS
 * service.
 */
package com.tencent.wns.http;

import com.tencent.base.util.Singleton;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class WnsStreamHandler extends URLStreamHandler
{
  private static final Singleton<WnsStreamHandler> FACTORY = new Singleton()
  {
    @Override
    protected final Object create()
    {
      return new WnsStreamHandler((byte) 0);
    }
  };

  private WnsStreamHandler()
  {
  }

  /**
   * Constructor used by the factory; the byte argument is ignored.
   */
  WnsStreamHandler(byte b)
  {
    this();
  }

  public static WnsStreamHandler getInstance()
  {
    return FACTORY.get();
  }

  @Override
  protected final int getDefaultPort()
  {
    // Returns the URLStreamHandler default of -1.
    return super.getDefaultPort();
  }

  @Override
  protected final URLConnection openConnection(URL url) throws IOException
  {
    if ("https".equalsIgnoreCase(url.getProtocol()))
    {
      return new DelegatingHttpsConnection(url);
    }
    return new WnsHttpUrlConnection(url);
  }
}
