package ir.jallelio.lan;

public final class R {
  private R() {}
}
