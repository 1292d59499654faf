package com.valnetor.questdrop;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f010000;
    private color() {}
  }

  public static final class drawable {
    public static int ic_drop = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
    public static int quick_share_art = 0x7f020002;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    private mipmap() {}
  }

  public static final class style {
    public static int CapturesDarkTheme = 0x7f040000;
    public static int CapturesTheme = 0x7f040001;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f050000;
    private xml() {}
  }
}
