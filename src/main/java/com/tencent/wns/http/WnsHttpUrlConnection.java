/*
 * Implements HttpURLConnection by serializing the request into raw HTTP/1.1 bytes and sending them
 * through the WnsService instead of a socket. getInputStream is the one place that sends. It
 * builds the request and passes it to sendData with the host plus path as command. It then blocks
 * on a shared lock until the reply callback parses the returned bytes into header maps and a body
 * stream, and notifies. The status, message, length and header getters all trigger that exchange
 * first, and responseReady makes it run at most once per connection. The status code is the
 * reply's business code, or 503 when no reply arrived.
 */
package com.tencent.wns.http;

import android.text.TextUtils;
import android.util.Pair;

import com.tencent.wns.args.BundleArgs;
import com.tencent.wns.client.inte.WnsListeners;
import com.tencent.wns.client.inte.WnsPacket;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.inte.WnsServiceHolder;
import com.tencent.wns.client.logging.WnsClientLogger;
import com.tencent.wns.trace.WnsTracer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WnsHttpUrlConnection extends HttpURLConnection
{
  /**
   * Two bytes; used to strip the line ending from header values.
   */
  public static final int CRLF_LENGTH = "\r\n".length();
  private final Object lock;
  /**
   * Stays -1 until a reply is parsed, then holds the body length, or 0 when there is no body.
   */
  private int contentLength;
  /**
   * Header name and value pairs in reply order, backing the index-based header getters.
   */
  private List<Pair<String, String>> headerPairs;
  /**
   * 1 when the URL scheme is https; passed to sendData.
   */
  private int secureFlag;
  private ByteArrayOutputStream requestBody;
  /**
   * Headers added through addRequestProperty, each name mapping to its values in insertion order.
   */
  private HashMap<String, List<String>> requestHeaders;
  private WnsPacket.ReplyMessage response;
  /**
   * Null until a non-null reply payload is parsed; a null payload leaves it null.
   */
  private HashMap<String, List<String>> responseHeaders;
  /**
   * Set before sending, so a second getInputStream call returns the current stream without sending
   * again.
   */
  private volatile boolean responseReady;
  /**
   * Written by the reply callback and read by the waiting thread; volatile so the waiter sees the
   * write.
   */
  private volatile InputStream responseStream;

  WnsHttpUrlConnection(URL url)
  {
    super(url);
    this.responseHeaders = null;
    this.responseStream = null;
    this.requestBody = null;
    this.responseReady = false;
    this.lock = new Object();
    this.response = null;
    this.contentLength = -1;
    this.headerPairs = null;
    this.secureFlag = 0;
    this.requestHeaders = new HashMap<>();
    this.requestBody = new ByteArrayOutputStream(1024);
  }

  @Override
  public final boolean usingProxy()
  {
    return false;
  }

  /**
   * Does nothing, because the exchange happens in getInputStream; calling connect sends nothing.
   */
  @Override
  public final void connect() throws IOException
  {
  }

  @Override
  public final void disconnect()
  {
  }

  @Override
  public final void addRequestProperty(String s, String s2)
  {
    // Null names or values are ignored. Repeated names append in order, and getRequestProperty
    // returns only the first value.
    if (s != null && s2 != null)
    {
      List<String> list;
      if (this.requestHeaders.containsKey(s))
      {
        list = this.requestHeaders.get(s);
        list.add(s2);
      } else
      {
        list = new ArrayList<>();
        list.add(s2);
      }
      this.requestHeaders.put(s, list);
    }
  }

  @Override
  public final String getRequestProperty(String s)
  {
    if (s == null || !this.requestHeaders.containsKey(s))
    {
      return null;
    }
    return this.requestHeaders.get(s).get(0);
  }

  /**
   * Builds a synthetic response with an empty body that carries the failing code in a
   * wns-http-result header, so callers read the failure as ordinary headers. Parsing it yields
   * that header plus Connection and Content-Length, and a body length of 0.
   */
  protected static String buildErrorResponse(int i)
  {
    return new StringBuilder(512).append("HTTP/1.1 503 Service Unavailable \r\n").append("wns-http-result: " + i + "\r\n").append("Connection: Close\r\n").append("Content-Length: 0\r\n").append("\r\n").toString();
  }

  /**
   * Splits a raw HTTP response into header fields and body; the body starts after the first empty line.
   */
  protected final void parseResponse(byte[] bArr)
  {
    int bodyStart;
    // A null payload yields an empty body and leaves the header maps untouched.
    if (bArr == null)
    {
      this.contentLength = 0;
      this.responseStream = new ByteStream(new byte[0]);
      return;
    }
    headers:
    {
      if (bArr == null)
      {
        bodyStart = 0;
      } else
      {
        int lastLineEnd = -1;
        int pos = 0;
        this.responseHeaders = new HashMap<>();
        this.headerPairs = new ArrayList<>();
        while (pos < bArr.length)
        {
          // A line ends at each LF directly preceded by CR; bare LF characters do not split lines.
          if (bArr[pos] == 10 && pos - 1 >= 0 && bArr[pos - 1] == 13)
          {
            // The slice runs from just after the previous LF up to and including this LF. It
            // therefore keeps its trailing CRLF, and the blank separator line reads exactly as
            // \r\n. Bytes are decoded with the platform default charset.
            String str = pos > lastLineEnd + 1 ? new String(bArr, lastLineEnd + 1, pos - lastLineEnd) : null;
            if (!TextUtils.isEmpty(str))
            {
              // Lines without a colon, such as a status line like HTTP/1.1 200 OK, are dropped.
              // The name is the trimmed text before the first colon.
              int indexOf = str.indexOf(":");
              if (indexOf >= 0)
              {
                String trim = str.substring(0, indexOf).trim();
                if (!TextUtils.isEmpty(trim))
                {
                  String substring = str.substring(indexOf + 1);
                  // Removes the trailing CRLF and trims, and a value left empty is not recorded.
                  // Example: Content-Type: text/html\r\n gives the value text/html.
                  if (substring.length() <= CRLF_LENGTH)
                  {
                    substring = null;
                  } else
                  {
                    substring = substring.substring(0, substring.length() - CRLF_LENGTH).trim();
                  }
                  if (!TextUtils.isEmpty(substring))
                  {
                    // Repeated names keep every value in order under one map key. Names are
                    // matched case-sensitively.
                    if (!this.responseHeaders.containsKey(trim))
                    {
                      List<String> arrayList = new ArrayList<>();
                      arrayList.add(substring);
                      this.responseHeaders.put(trim, arrayList);
                    } else
                    {
                      List<String> list = this.responseHeaders.get(trim);
                      list.add(substring);
                      this.responseHeaders.put(trim, list);
                    }
                    this.headerPairs.add(new Pair<>(trim, substring));
                  }
                }
              }
            }
            // The first blank line ends the headers, and the body starts at the next byte.
            if ("\r\n".equals(str))
            {
              bodyStart = pos + 1;
              break headers;
            }
            lastLineEnd = pos;
          }
          pos++;
        }
        // No blank line was found, so the whole payload counts as headers and the body is empty.
        bodyStart = 0;
      }
    }
    // Example: HTTP/1.1 200 OK\r\nA: b\r\n\r\nhi is 27 bytes. The blank line's LF is at index 24,
    // so the body starts at 25 and is 2 bytes long.
    int length = bArr.length - bodyStart;
    if (bodyStart == 0)
    {
      length = 0;
    }
    this.contentLength = length;
    if (this.contentLength > 0)
    {
      byte[] bArr2 = new byte[this.contentLength];
      System.arraycopy(bArr, bodyStart, bArr2, 0, this.contentLength);
      this.responseStream = new ByteStream(bArr2);
      return;
    }
    this.responseStream = new ByteStream(new byte[0]);
  }

  @Override
  public final synchronized InputStream getInputStream() throws IOException
  {
    InputStream inputStream;
    // The lock is held for the whole send. wait releases it so the reply callback can enter and
    // notify.
    synchronized (this.lock)
    {
      if (this.responseReady)
      {
        inputStream = this.responseStream;
      } else
      {
        // Set first so that a repeat call returns the current stream, possibly null, and never
        // sends twice. This holds even after a timeout or failure.
        this.responseReady = true;
        final WnsService service = WnsServiceHolder.getService();
        final URL url = getURL();
        // The command is the URL host followed by its path, without scheme, port or query; for
        // example host a.b with path /x/y gives a.b/x/y.
        final String str = url.getHost() + url.getPath();
        WnsTracer.log("WnsHttpUrlConnection", "get cmd from url, cmd = " + str);
        if (this.url.getProtocol() != null && this.url.getProtocol().equalsIgnoreCase("https"))
        {
          this.secureFlag = 1;
        }
        // Both timeouts default to 0, so an unset connection uses 60000 ms. Setting 10000 and
        // 20000 sends 30000 and waits up to 60000.
        int timeout = getConnectTimeout() + getReadTimeout();
        if (timeout <= 0)
        {
          timeout = 60000;
        }
        byte[] request = buildRequest();
        if (request == null)
        {
          WnsClientLogger.error("WnsHttpUrlConnection", "createRequest buffer is null");
          // Returns null without sending. responseReady stays true, so later calls also return
          // null.
          inputStream = null;
        } else
        {
          final int requestId = service.sendData(str, timeout, request, this.secureFlag, new WnsListeners.DataListener()
          {
            @Override
            public final void onData(WnsPacket.ReplyMessage replyMessage)
            {
              try
              {
                // Stored before parsing so getResponseCode and getResponseMessage see the reply
                // even if parsing the payload throws.
                WnsHttpUrlConnection.this.response = replyMessage;
                int seq = replyMessage.getSeq();
                WnsClientLogger.info("WnsHttpUrlConnection", "***   WNS_HTTP Response  cmd=" + str + " wnsCode:" + seq + " bizCode:" + replyMessage.getRetCode() + " msg:" + replyMessage.getErrMsg() + "   ***");
                byte[] payload;
                // Only a converted code of 0 uses the reply's own payload.
                if (seq == 0)
                {
                  payload = replyMessage.getPayload();
                } else
                {
                  ((BundleArgs.TransferResult) WnsHttpUrlConnection.this.response).setBizCode(503);
                  // On a nonzero code the reply's business code is overwritten with 503, which
                  // relies on the reply being a BundleArgs.TransferResult. The body is replaced
                  // with a synthetic error response carrying the code.
                  payload = buildErrorResponse(seq).getBytes();
                }
                WnsHttpUrlConnection.this.parseResponse(payload);
              } finally
              {
                WnsClientLogger.verbose("WnsHttpUrlConnection", "releasing lock begin...");
                // Notifies in finally so the waiting thread wakes even when parsing throws.
                synchronized (WnsHttpUrlConnection.this.lock)
                {
                  WnsHttpUrlConnection.this.lock.notify();
                }
                WnsClientLogger.verbose("WnsHttpUrlConnection", "releasing lock end...");
              }
            }
          });
          try
          {
            WnsClientLogger.verbose("WnsHttpUrlConnection", "waiting for lock begin...");
            // Waits 30 s longer than the request timeout. On timeout, responseStream stays null
            // and getResponseCode returns 503. A reply given inside sendData (quick verification,
            // rejected command) has already arrived, and its notify came before this wait.
            if (this.responseStream == null) {
              this.lock.wait((long) (timeout + 30000));
            }
            WnsClientLogger.verbose("WnsHttpUrlConnection", "waiting for lock end...");
            // Called with the id returned by sendData once the wait is over, whether or not a
            // reply came.
            service.setNetworkType(requestId);
            inputStream = this.responseStream;
          } catch (InterruptedException e)
          {
            // An interrupted wait returns null to the caller.
            e.printStackTrace();
            inputStream = null;
          }
        }
      }
    }
    return inputStream;
  }

  /**
   * Serializes the request line, headers and (for POST) the body into one raw HTTP request.
   */
  private byte[] buildRequest()
  {
    byte[] body;
    int length;
    // getRequestMethod may turn GET into POST here when output is enabled, so a body written
    // through getOutputStream is sent.
    if ("POST".equals(getRequestMethod()))
    {
      body = this.requestBody.toByteArray();
      length = body != null ? body.length : 0;
    } else
    {
      length = 0;
      body = null;
    }
    // fixedContentLength is the HttpURLConnection field and is -1 unless set. A non-empty POST
    // body overrides it with the body length.
    if (length > 0)
    {
      this.fixedContentLength = length;
    }
    StringBuilder builder = new StringBuilder(length + 512);
    builder.append(getRequestMethod());
    builder.append(' ');
    String file = this.url.getFile();
    // An empty path becomes /, and getFile keeps any query string.
    builder.append(file == null || file.length() == 0 ? "/" : file);
    builder.append(' ');
    builder.append("HTTP/1.1\r\n");
    boolean hasContentLength = false;
    for (Map.Entry<String, List<String>> entry : this.requestHeaders.entrySet())
    {
      String key = entry.getKey();
      if (TextUtils.isEmpty(key))
      {
        continue;
      }
      String lowerKey = key.toLowerCase();
      // The wns-http-reqcmd header, in any letter case, is never copied into the request.
      if ("wns-http-reqcmd".toLowerCase().equals(lowerKey))
      {
        continue;
      }
      List<String> values = entry.getValue();
      if (values == null)
      {
        continue;
      }
      for (String value : values)
      {
        builder.append(key);
        // A caller-supplied Content-Length is replaced by fixedContentLength whenever that is set,
        // so the sent length matches the body.
        if (lowerKey.equals("Content-Length".toLowerCase()))
        {
          hasContentLength = true;
          if (this.fixedContentLength >= 0)
          {
            value = String.valueOf(this.fixedContentLength);
          }
        }
        // A null value writes just the name on its own line.
        if (value != null)
        {
          builder.append(": ");
          builder.append(value);
        }
        builder.append("\r\n");
      }
    }
    // Adds Content-Length only when a length is known and no header carried one; a GET with no
    // fixed length gets none.
    if (this.fixedContentLength >= 0 && !hasContentLength)
    {
      builder.append("Content-Length: ");
      builder.append(String.valueOf(this.fixedContentLength));
      builder.append("\r\n");
    }
    // Falls back to the http.agent system property only when no User-Agent was added.
    if (getRequestProperty("User-Agent") == null)
    {
      String agent = System.getProperty("http.agent");
      if (!TextUtils.isEmpty(agent))
      {
        builder.append("User-Agent: ");
        builder.append(agent);
        builder.append("\r\n");
      }
    }
    if (getRequestProperty("Host") == null)
    {
      builder.append("Host: ");
      builder.append(this.url.getHost());
      int port = this.url.getPort();
      // getPort is -1 when the URL has no explicit port, so only explicit ports other than 80
      // appear, e.g. Host: a.b:8080.
      if (port > 0 && port != 80)
      {
        builder.append(':');
        builder.append(Integer.toString(port));
      }
      builder.append("\r\n");
    }
    builder.append("\r\n");
    byte[] result;
    try
    {
      String header = builder.toString();
      // The log shows at most the first 100 body bytes.
      WnsClientLogger.verbose("WnsHttpUrlConnection", "header string is : \n" + header + ";\nbody is:\n" + (length > 0 ? new String(body, 0, Math.min(100, length)) : ""));
      // Header text is encoded as ISO-8859-1, then the raw body bytes are appended unchanged.
      result = header.getBytes("ISO8859_1");
      if (result == null)
      {
        result = body;
      } else if (body != null)
      {
        byte[] combined = new byte[result.length + body.length];
        System.arraycopy(result, 0, combined, 0, result.length);
        System.arraycopy(body, 0, combined, result.length, body.length);
        result = combined;
      }
    } catch (UnsupportedEncodingException e)
    {
      WnsClientLogger.error("WnsHttpUrlConnection", "create request exception:" + e.getMessage());
      result = null;
    }
    return result;
  }

  @Override
  public final OutputStream getOutputStream() throws IOException
  {
    // Writes only collect bytes in memory; nothing is sent until getInputStream.
    return this.requestBody;
  }

  @Override
  public final String getRequestMethod()
  {
    // Changes the stored method, so once output is enabled a GET is reported and sent as POST.
    if ("GET".equals(this.method) && getDoOutput())
    {
      this.method = "POST";
    }
    return this.method;
  }

  @Override
  public final int getResponseCode() throws IOException
  {
    // Sends the request on first use. With no reply (timeout, interrupt or an unbuildable request)
    // it reports 503.
    getInputStream();
    return this.response != null ? this.response.getRetCode() : 503;
  }

  @Override
  public final String getResponseMessage() throws IOException
  {
    getInputStream();
    // Returns the reply's error message, or null when there is no reply.
    return this.response != null ? this.response.getErrMsg() : null;
  }

  @Override
  public final int getContentLength()
  {
    // Stays -1 when no reply was parsed.
    ensureResponse();
    return this.contentLength;
  }

  @Override
  public final String getHeaderField(String str)
  {
    ensureResponse();
    // Lookups match the name exactly, including case, and return null when no reply headers were
    // parsed.
    if (this.responseHeaders == null || !this.responseHeaders.containsKey(str))
    {
      return null;
    }
    return this.responseHeaders.get(str).get(0);
  }

  @Override
  public final String getHeaderField(int i)
  {
    ensureResponse();
    // Indexes follow header order in the reply, so with a duplicated name each value has its own
    // index.
    if (this.headerPairs == null || i < 0 || i >= this.headerPairs.size())
    {
      return null;
    }
    return this.headerPairs.get(i).second;
  }

  @Override
  public final String getHeaderFieldKey(int i)
  {
    ensureResponse();
    if (this.headerPairs == null || i < 0 || i >= this.headerPairs.size())
    {
      return null;
    }
    return this.headerPairs.get(i).first;
  }

  @Override
  public final Map<String, List<String>> getHeaderFields()
  {
    ensureResponse();
    // Returns the live map, or null when no headers were parsed.
    return this.responseHeaders;
  }

  /**
   * Triggers the exchange for the header getters, which cannot throw IOException; failures are
   * only logged.
   */
  private void ensureResponse()
  {
    if (!this.responseReady)
    {
      try
      {
        getInputStream();
      } catch (IOException e)
      {
        WnsClientLogger.error("WnsHttpUrlConnection", "getInputStream exception:" + e.getMessage());
      }
    }
  }

  /**
   * Serves a byte array. Only the single-byte read is overridden, so bulk reads go through
   * InputStream's default byte-by-byte loop.
   */
  public static final class ByteStream
    extends InputStream
  {
    private byte[] data;
    private int position;

    public ByteStream(byte[] bArr)
    {
      this.data = null;
      this.position = 0;
      this.data = bArr;
    }

    @Override
    public final int read() throws IOException
    {
      if (this.data == null)
      {
        // A null array reads as 0, not as end of stream.
        return 0;
      }
      if (this.position >= this.data.length)
      {
        return -1;
      }
      // Masks to 0..255 so a byte 0xFF returns 255 rather than -1, which would signal end of
      // stream.
      return this.data[this.position++] & 0xFF;
    }
  }
}
