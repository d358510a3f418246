package pl.calmeto.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int jankes_accent = 0x7f03000b;
    public static int jankes_background = 0x7f03000c;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f050001;
    public static int ic_mobile_options = 0x7f0500b8;
    public static int jankes_launcher_foreground = 0x7f050059;
    public static int jankes_logo = 0x7f05005a;
    public static int launch_background = 0x7f05005b;
    public static int notification_icon = 0x7f0500af;
    public static int tv_banner = 0x7f0500b6;
    public static int tv_wordmark = 0x7f0500b7;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int search_app_label = 0x7f0c0098;
    public static int search_hint = 0x7f0c0099;
    public static int search_voice_language = 0x7f0c009a;
    public static int search_voice_model = 0x7f0c009b;
    public static int search_voice_prompt = 0x7f0c009c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0d0000;
    public static int BaseAppTheme = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;
    public static int data_extraction_rules = 0x7f0f0001;
    public static int device_admin = 0x7f0f0002;
    public static int searchable = 0x7f0f0003;
    public static int update_files = 0x7f0f0004;
  }
}
