/*
 * Presents an HTTPS connection whose request and response work is done by a WnsHttpUrlConnection
 * built for the same URL. SSL settings such as the hostname verifier and socket factory stay with
 * the HttpsURLConnection base class. The cipher suite and certificate getters return fixed null or
 * empty values. All other URLConnection and HttpURLConnection calls are passed straight to the
 * delegate, so headers, streams, timeouts and connection state live there rather than in this
 * object's inherited fields.
 */
package com.tencent.wns.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/** HTTPS connection that forwards the connection calls to a WnsHttpUrlConnection;
 SSL details are not available and return empty values. */
@SuppressWarnings("deprecation")
public final class DelegatingHttpsConnection extends HttpsURLConnection {

  /**
   * Created once in the constructor and never replaced, so every forwarded call for this
   * connection reaches the same delegate object.
   */
  WnsHttpUrlConnection delegate;

  /**
   * The base class and the delegate get the same URL, so the URL held by the base class matches
   * the one getURL reports from the delegate.
   */
  DelegatingHttpsConnection(URL url) {
    super(url);
    delegate = new WnsHttpUrlConnection(url);
  }

  /**
   * Uses the base class's default implementation rather than the delegate, so the result depends
   * on what the certificate getters below return.
   */
  @Override public final Principal getPeerPrincipal()
      throws SSLPeerUnverifiedException {
    return super.getPeerPrincipal();
  }

  @Override public final Principal getLocalPrincipal() {
    return super.getLocalPrincipal();
  }

  /**
   * The verifier is stored only by the base class and is not passed to the delegate, so the
   * delegate does not receive it through this call.
   */
  @Override public final void setHostnameVerifier(HostnameVerifier v) {
    super.setHostnameVerifier(v);
  }

  @Override public final HostnameVerifier getHostnameVerifier() {
    return super.getHostnameVerifier();
  }

  /**
   * As with the hostname verifier, the factory is kept by the base class; the delegate is never
   * given it here.
   */
  @Override public final void setSSLSocketFactory(SSLSocketFactory sf) {
    super.setSSLSocketFactory(sf);
  }

  @Override public final SSLSocketFactory getSSLSocketFactory() {
    return super.getSSLSocketFactory();
  }

  /**
   * Returns a fixed null in every case, whether or not the delegate has connected.
   */
  @Override public final String getCipherSuite() {
    return null;
  }

  /**
   * A new zero-length array is returned on each call, so callers see no local certificates instead
   * of a null.
   */
  @Override public final Certificate[] getLocalCertificates() {
    return new Certificate[0];
  }

  /**
   * Declares SSLPeerUnverifiedException but never throws it; a caller always gets an empty array,
   * even before connect.
   */
  @Override public final Certificate[] getServerCertificates()
      throws SSLPeerUnverifiedException {

    return new Certificate[0];
  }

  /**
   * From here on, calls are passed to the delegate, so values set through this object are read
   * back from the delegate and not from the base class's own fields.
   */
  @Override public final boolean getAllowUserInteraction() {
    return delegate.getAllowUserInteraction();
  }

  @Override public final Object getContent() throws IOException {
    return delegate.getContent();
  }

  /**
   * The raw Class array from the overridden signature is passed through unchanged, and the
   * annotation silences the resulting unchecked warning.
   */
  @SuppressWarnings("unchecked") @Override
  public final Object getContent(Class[] types) throws IOException {
    return delegate.getContent(types);
  }

  @Override public final int getContentLength() {
    return delegate.getContentLength();
  }

  @Override public final String getContentType() {
    return delegate.getContentType();
  }

  @Override public final long getDate() {
    return delegate.getDate();
  }

  @Override public final boolean getDefaultUseCaches() {
    return delegate.getDefaultUseCaches();
  }

  @Override public final boolean getDoInput() {
    return delegate.getDoInput();
  }

  @Override public final boolean getDoOutput() {
    return delegate.getDoOutput();
  }

  @Override public final long getExpiration() {
    return delegate.getExpiration();
  }

  @Override public final String getHeaderField(int id) {
    return delegate.getHeaderField(id);
  }

  @Override public final Map<String, List<String>> getHeaderFields() {
    return delegate.getHeaderFields();
  }

  @Override public final Map<String, List<String>> getRequestProperties() {
    return delegate.getRequestProperties();
  }

  @Override public final void addRequestProperty(String p, String v) {
    delegate.addRequestProperty(p, v);
  }

  @Override public final String getHeaderField(String name) {
    return delegate.getHeaderField(name);
  }

  @Override public final int getHeaderFieldInt(String p1, int p2) {
    return delegate.getHeaderFieldInt(p1, p2);
  }

  @Override public final String getHeaderFieldKey(int p1) {
    return delegate.getHeaderFieldKey(p1);
  }

  @Override public final long getIfModifiedSince() {
    return delegate.getIfModifiedSince();
  }

  /**
   * Any IOException from the delegate reaches the caller unchanged, with no wrapping or retry.
   */
  @Override public final InputStream getInputStream() throws IOException {
    return delegate.getInputStream();
  }

  @Override public final long getLastModified() {
    return delegate.getLastModified();
  }

  @Override public final OutputStream getOutputStream() throws IOException {
    return delegate.getOutputStream();
  }

  @Override public final String getRequestProperty(String p1) {

    return delegate.getRequestProperty(p1);
  }

  @Override public final URL getURL() {
    return delegate.getURL();
  }

  @Override public final boolean getUseCaches() {
    return delegate.getUseCaches();
  }

  @Override public final void setAllowUserInteraction(boolean p1) {
    delegate.setAllowUserInteraction(p1);
  }

  @Override public final void setDefaultUseCaches(boolean p1) {
    delegate.setDefaultUseCaches(p1);
  }

  @Override public final void setDoInput(boolean p1) {
    delegate.setDoInput(p1);
  }

  @Override public final void setDoOutput(boolean p1) {
    delegate.setDoOutput(p1);
  }

  @Override public final void setIfModifiedSince(long p1) {
    delegate.setIfModifiedSince(p1);
  }

  @Override public final void setRequestProperty(String p1, String p2) {
    delegate.setRequestProperty(p1, p2);
  }

  @Override public final void setUseCaches(boolean p1) {
    delegate.setUseCaches(p1);
  }

  /**
   * Streaming-mode setters go to the delegate, so the base class's own chunk and fixed-length
   * settings stay at their defaults.
   */
  @Override public final void setChunkedStreamingMode(int chunklen) {
    delegate.setChunkedStreamingMode(chunklen);
  }

  @Override
  public final long getHeaderFieldDate(String field, long defaultValue) {
    return delegate.getHeaderFieldDate(field, defaultValue);
  }

  /**
   * Both the long and int overloads are overridden so that neither one falls back to the base
   * class version.
   */
  @Override public final void setFixedLengthStreamingMode(long contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override public final void setFixedLengthStreamingMode(int contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  /**
   * The text describes the delegate, so it does not reflect any SSL settings held by the base
   * class.
   */
  @Override public final String toString() {
    return delegate.toString();
  }

  @Override public final void setConnectTimeout(int timeout) {
    delegate.setConnectTimeout(timeout);
  }

  @Override public final int getConnectTimeout() {
    return delegate.getConnectTimeout();
  }

  @Override public final void setReadTimeout(int timeout) {
    delegate.setReadTimeout(timeout);
  }

  @Override public final int getReadTimeout() {
    return delegate.getReadTimeout();
  }

  @Override public final InputStream getErrorStream() {
    return delegate.getErrorStream();
  }

  @Override public final Permission getPermission() throws IOException {
    return delegate.getPermission();
  }

  @Override public final String getRequestMethod() {
    return delegate.getRequestMethod();
  }

  /**
   * The status code comes entirely from the delegate; the base class's own response-code handling
   * is never used.
   */
  @Override public final int getResponseCode() throws IOException {
    return delegate.getResponseCode();

  }

  @Override public final String getResponseMessage() throws IOException {
    return delegate.getResponseMessage();
  }

  @Override public final void setRequestMethod(String method)
      throws ProtocolException {
    delegate.setRequestMethod(method);
  }

  @Override public final String getContentEncoding() {
    return delegate.getContentEncoding();
  }

  @Override public final boolean getInstanceFollowRedirects() {
    return delegate.getInstanceFollowRedirects();
  }

  @Override public final void setInstanceFollowRedirects(boolean followRedirects) {
    delegate.setInstanceFollowRedirects(followRedirects);
  }

  /**
   * Only the delegate is disconnected; the base class holds no socket of its own to close here.
   */
  @Override public final void disconnect() {
    delegate.disconnect();
  }

  @Override public final boolean usingProxy() {
    return delegate.usingProxy();
  }

  /**
   * The delegate carries out the connection, so the connected flag inherited from URLConnection on
   * this object is not set by this call.
   */
  @Override public final void connect() throws IOException {
    delegate.connect();
  }
}
