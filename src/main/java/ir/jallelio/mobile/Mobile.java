package ir.jallelio.mobile;

import go.Seq;

/** Java proxy for the native Go package ir.jallelio.mobile. */
public abstract class Mobile {
  private Mobile() {}

  public static native String addresses();

  public static native String getBuild();

  public static native void keepSeat(String seat, String clientId);

  public static native boolean running();

  public static native void setBuild(String version);

  public static native String start(String addr, String version) throws Exception;

  public static native void stop();

  public static final String DefaultAddr = "0.0.0.0:18080";

  /**
   * Empty; calling it loads this class, which runs the static block.
   */
  public static void touch() {}

  private static native void _init();

  // Initialises the Go runtime before any native call is made.
  static {
    // Referencing Seq first forces its static initialiser to run before _init.
    Seq.touch();
    _init();
  }
}
