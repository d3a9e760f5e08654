package com.example.reuse;

public final class R {
  private R() {}

  public static final class color {

    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {

    private drawable() {}

    public static int mac_beach_ball = 0x7f040007;

    public static int tab_home = 0x7f040015;

    public static int tab_messages = 0x7f040016;

    public static int tab_profile = 0x7f040017;

    public static int tab_search = 0x7f040018;

    public static int tab_sell = 0x7f040019;

    public static int wp_aurora = 0x7f04001a;

    public static int wp_autumn_park = 0x7f04001b;

    public static int wp_bird = 0x7f04001c;

    public static int wp_bmw = 0x7f04001d;

    public static int wp_lake_mist = 0x7f04001e;

    public static int wp_meadow = 0x7f04001f;

    public static int wp_ridge = 0x7f040020;

    public static int wp_rose = 0x7f040021;

    public static int wp_wood = 0x7f040022;
  }

  public static final class font {

    private font() {}

    public static int style_script_regular = 0x7f050000;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_background = 0x7f090001;

    public static int ic_launcher_foreground = 0x7f090002;

    public static int ic_launcher_round = 0x7f090003;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {

    private style() {}

    public static int Theme_ReUse = 0x7f0b000a;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;
  }
}
