package uni.app.UNIEBF3772;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon=0x7F0700C2;

    private drawable() {}
  }

  public static final class string {
    public static int app_name=0x7F0E001C;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme=0x7F0F00A4;

    public static int DCloudTranslucentTheme=0x7F0F00A7;

    private style() {}
  }
}
