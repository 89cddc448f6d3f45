package com.melritec.app;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_brand = 0x7f040001;
    public static int ic_launcher_foreground = 0x7f040008;
    public static int ic_library = 0x7f040009;
    public static int ic_person = 0x7f04000a;
    public static int talisman_fushen = 0x7f040018;
    public static int talisman_leifu = 0x7f040019;
    public static int talisman_zhuishen = 0x7f04001a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Wujinxiangxiang = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0c0000;
  }
}
