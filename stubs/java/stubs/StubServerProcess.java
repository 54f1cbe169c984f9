// Stand-in for the app's server being up: starts stubs.StubServer in its own JVM (once per test JVM,
// unless something already listens on 127.0.0.1:443) and resets its state for a test.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;

public final class StubServerProcess {
  private StubServerProcess() {}

  /** Starts the stub server unless one listens; the keystore comes from -Dstub.keystore (pom.xml stubArgs). */
  public static synchronized void ensure() throws IOException {
    // stub.address lets builds that run at once each use their own loopback address (and hosts file).
    String address = System.getProperty("stub.address", "127.0.0.1");
    try (Socket ignored = new Socket(address, 443)) {
      return;
    } catch (IOException notListening) {
      // start it below
    }
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "stubs.StubServer", System.getProperty("stub.keystore"), "443", address)
        .redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String line; (line = out.readLine()) != null; ) {
      System.out.println(line);
      if (line.equals("stub server ready on 443")) {
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        return;
      }
    }
    throw new IOException("stub server did not start");
  }

  /** Puts the stub server back to its seed state. */
  public static void reset() throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("https://server.example/__reset").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.getOutputStream().close();
    if (c.getResponseCode() != 200) throw new IOException("stub server reset failed: " + c.getResponseCode());
    c.disconnect();
  }
}
