/*
 * Loads no native library, unlike gomobile's Seq.
 */
package go;

/** Stand-in for gomobile's go.Seq runtime class: Mobile only calls touch() to load it. */
public final class Seq {
  private Seq() {}

  public static void touch() {}
}
