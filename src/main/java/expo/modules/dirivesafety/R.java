package expo.modules.dirivesafety;

public final class R {
  private R() {}
}
