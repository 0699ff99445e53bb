package expo.modules.dirivegoogle;

public final class R {
  private R() {}
}
