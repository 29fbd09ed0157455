package com.midador.svitlo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040002;

    public static int purple_200 = 0x7f04003e;

    public static int purple_500 = 0x7f04003f;

    public static int purple_700 = 0x7f040040;

    public static int teal_200 = 0x7f040041;

    public static int teal_700 = 0x7f040042;

    public static int white = 0x7f040045;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f06003e;

    public static int ic_launcher_foreground = 0x7f06003f;

    public static int ic_refresh = 0x7f060040;
  }

  public static final class layout {
    private layout() {}

    public static int glance_default_layout = 0x7f0a0159;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_Svitlo = 0x7f0e002a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int svitlo_widget_info = 0x7f100004;
  }
}
