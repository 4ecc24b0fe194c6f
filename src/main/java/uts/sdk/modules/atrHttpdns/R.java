package uts.sdk.modules.atrHttpdns;

public final class R {
  private R() {
  }

  public static final class xml {
    private xml() {
    }

    public static int atr_httpdns_network_security_config = 0x7F110000;
  }
}
