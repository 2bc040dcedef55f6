package sy.madrasa.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int blue = 0x7f020000;
    public static int ink = 0x7f02000c;
    public static int ink_soft = 0x7f02000d;
    public static int paper = 0x7f020010;
    public static int red = 0x7f020011;
  }

  public static final class id {
    private id() {}
    public static int address = 0x7f050026;
    public static int code = 0x7f05002e;
    public static int open = 0x7f050041;
    public static int progress = 0x7f050042;
    public static int scan = 0x7f050045;
    public static int setup = 0x7f050046;
    public static int setup_error = 0x7f050047;
    public static int setup_help_text = 0x7f050048;
    public static int setup_title_text = 0x7f050049;
    public static int switch_mode = 0x7f05004b;
    public static int web = 0x7f050058;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0000;
    public static int code_error = 0x7f0a0002;
    public static int code_help = 0x7f0a0003;
    public static int code_hint = 0x7f0a0004;
    public static int code_title = 0x7f0a0005;
    public static int code_unknown = 0x7f0a0006;
    public static int confirm_no = 0x7f0a0019;
    public static int confirm_open = 0x7f0a001a;
    public static int confirm_yes = 0x7f0a001b;
    public static int looking = 0x7f0a0027;
    public static int lookup_failed = 0x7f0a0028;
    public static int push_channel = 0x7f0a0029;
    public static int scan = 0x7f0a002a;
    public static int scan_prompt = 0x7f0a002b;
    public static int scan_unknown = 0x7f0a002c;
    public static int setup_error = 0x7f0a002d;
    public static int setup_help = 0x7f0a002e;
    public static int setup_hint = 0x7f0a002f;
    public static int setup_open = 0x7f0a0030;
    public static int setup_title = 0x7f0a0031;
    public static int trip_channel = 0x7f0a0033;
    public static int trip_running = 0x7f0a0034;
    public static int trip_running_text = 0x7f0a0035;
    public static int use_address = 0x7f0a0036;
    public static int use_code = 0x7f0a0037;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0b0000;
  }
}
