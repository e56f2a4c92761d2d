package com.melritix;

public final class R {
  private R() {}

  public static final class drawable {
    public static int gift_applause = 2131165318;
    public static int gift_art = 2131165319;
    public static int gift_ball = 2131165320;
    public static int gift_basketball = 2131165321;
    public static int gift_book = 2131165322;
    public static int gift_butterfly = 2131165323;
    public static int gift_candy = 2131165324;
    public static int gift_cat = 2131165325;
    public static int gift_clap = 2131165326;
    public static int gift_cloud = 2131165327;
    public static int gift_code = 2131165328;
    public static int gift_coffee = 2131165329;
    public static int gift_compass = 2131165330;
    public static int gift_crown = 2131165331;
    public static int gift_cupid = 2131165332;
    public static int gift_dance = 2131165333;
    public static int gift_default = 2131165334;
    public static int gift_dog = 2131165335;
    public static int gift_fire = 2131165336;
    public static int gift_fireworks = 2131165337;
    public static int gift_flex = 2131165338;
    public static int gift_flower = 2131165339;
    public static int gift_forever = 2131165340;
    public static int gift_glow = 2131165341;
    public static int gift_guitar = 2131165342;
    public static int gift_heart = 2131165343;
    public static int gift_hi = 2131165344;
    public static int gift_hug = 2131165345;
    public static int gift_island = 2131165346;
    public static int gift_magic = 2131165347;
    public static int gift_map = 2131165348;
    public static int gift_moon = 2131165349;
    public static int gift_music = 2131165350;
    public static int gift_nature = 2131165351;
    public static int gift_plane = 2131165352;
    public static int gift_popcorn = 2131165353;
    public static int gift_projector = 2131165354;
    public static int gift_robot = 2131165355;
    public static int gift_smile = 2131165356;
    public static int gift_star = 2131165357;
    public static int gift_sunbeam = 2131165358;
    public static int gift_tenderness = 2131165359;
    public static int gift_universe = 2131165360;
    public static int gift_wink = 2131165361;
    public static int ic_launcher_background = 2131165372;
    public static int ic_launcher_foreground = 2131165373;
    public static int splash_logo = 2131165455;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class color {
    public static int placeholder = 2131034863;

    private color() {}
  }

  public static final class style {
    public static int Theme_MelriTix = 2131755641;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }
}
