/*
 * Replaces Mobile's static methods under Robolectric: start binds a plain ServerSocket, and build,
 * seats and socket sit in static fields.
 */
package ir.jallelio.mobile;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Go referee behind Mobile (a game's server, not rebuilt here): a
 * Robolectric shadow that only listens on TCP, keeps the build and the seats, and lists addresses.
 */
@Implements(Mobile.class)
public class ShadowMobile {
  public static final Map<String, String> seats = new ConcurrentHashMap<>();
  private static ServerSocket server;
  private static String build = "";

  /**
   * Does nothing in place of the native _init.
   */
  @Implementation
  protected static void _init() {}

  @Implementation
  protected static String start(String addr, String version) throws Exception {
    if (server != null) throw new Exception("referee already running");
    int colon = addr.lastIndexOf(':');
    String host = addr.substring(0, colon);
    server = new ServerSocket(Integer.parseInt(addr.substring(colon + 1)), 50, InetAddress.getByName(host));
    build = version;
    return host + ":" + server.getLocalPort();
  }

  @Implementation
  protected static void stop() throws Exception {
    if (server != null) server.close();
    server = null;
  }

  @Implementation
  protected static boolean running() {
    return server != null;
  }

  @Implementation
  protected static String getBuild() {
    return build;
  }

  @Implementation
  protected static void keepSeat(String seat, String clientId) {
    seats.put(seat, clientId);
  }

  @Implementation
  protected static String addresses() throws Exception {
    return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
        .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress())
        .map(InetAddress::getHostAddress).collect(Collectors.joining(","));
  }
}
