// Stand-in for Android's HTTP stack. On a device, HttpsURLConnection hands a 401 answer to a
// request whose body was streamed back to the caller; the JDK's throws HttpRetryException instead.
// This wraps the JDK's https connection and sends bodies buffered, so the app reads every answer
// as it does on Android. Installed by the launcher and the tests, as the device provides its own.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class AndroidHttp extends URLStreamHandler {
  private final URLStreamHandler jdk;

  private AndroidHttp(URLStreamHandler jdk) { this.jdk = jdk; }

  public static synchronized void install() throws Exception {
    URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
        .getDeclaredConstructor().newInstance();
    try {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttp(jdk) : null);
    } catch (Error alreadyInstalled) {
      // The factory is per JVM; an earlier Robolectric sandbox installed it.
    }
  }

  @Override protected URLConnection openConnection(URL url) throws IOException {
    return new Connection(url, (HttpsURLConnection) new URL(null, url.toString(), jdk).openConnection());
  }

  private static final class Connection extends HttpsURLConnection {
    private final HttpsURLConnection real;

    Connection(URL url, HttpsURLConnection real) {
      super(url);
      this.real = real;
    }

    // Bodies go out buffered, with their length, instead of streamed.
    @Override public void setFixedLengthStreamingMode(int length) {}
    @Override public void setFixedLengthStreamingMode(long length) {}
    @Override public void setChunkedStreamingMode(int length) {}

    @Override public void connect() throws IOException { real.connect(); }
    @Override public void disconnect() { real.disconnect(); }
    @Override public boolean usingProxy() { return real.usingProxy(); }
    @Override public String getCipherSuite() { return real.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
      return real.getServerCertificates();
    }
    @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
    @Override public void setUseCaches(boolean use) { real.setUseCaches(use); }
    @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
    @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
    @Override public void setDoOutput(boolean output) { real.setDoOutput(output); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException {
      real.setRequestMethod(method);
    }
    @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
    @Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
    @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
    @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
    @Override public InputStream getErrorStream() { return real.getErrorStream(); }
    @Override public String getContentType() { return real.getContentType(); }
    @Override public int getContentLength() { return real.getContentLength(); }
    @Override public long getContentLengthLong() { return real.getContentLengthLong(); }
    @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
  }
}
