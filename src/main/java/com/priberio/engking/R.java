package com.priberio.engking;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034114;

    public static int ic_launcher_background = 2131034124;

    public static int purple_200 = 2131034127;

    public static int purple_500 = 2131034128;

    public static int purple_700 = 2131034129;

    public static int teal_200 = 2131034130;

    public static int teal_700 = 2131034131;

    public static int white = 2131034134;

    private color() {}
  }

  public static final class drawable {
    public static int account_circle_24 = 2131165185;

    public static int home_note = 2131165267;

    public static int ic_home = 2131165274;

    public static int ic_launcher_background = 2131165275;

    public static int ic_launcher_foreground = 2131165276;

    public static int phone = 2131165290;

    public static int profile_outline = 2131165291;

    public static int top_app_crown_exact = 2131165292;

    public static int visibility = 2131165293;

    public static int visibility_off = 2131165294;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_background = 2131492865;

    public static int ic_launcher_foreground = 2131492866;

    public static int ic_launcher_round = 2131492867;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623939;

    private string() {}
  }

  public static final class style {
    public static int Theme_LearnEnglish = 2131689513;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    private xml() {}
  }
}
