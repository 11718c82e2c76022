package com.teldalia.meloapp;

public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_stat_teldalia = 2131165300;
    public static int splash = 2131165391;
    public static int splash_blank = 2131165392;
    public static int splash_icon_invisible = 2131165393;
    public static int tv_banner = 2131165397;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int default_web_client_id = 2131623992;
    public static int firebase_database_url = 2131624020;
    public static int gcm_defaultSenderId = 2131624021;
    public static int google_api_key = 2131624022;
    public static int google_app_id = 2131624023;
    public static int google_crash_reporting_api_key = 2131624024;
    public static int google_storage_bucket = 2131624025;
    public static int metrix_app_id = 2131624032;
    public static int metrix_signature = 2131624033;
    public static int metrix_store_name = 2131624034;
    public static int package_name = 2131624036;
    public static int project_id = 2131624037;
    public static int title_activity_main = 2131624040;

    private string() {}
  }

  public static final class color {
    public static int colorAccent = 2131034156;
    public static int colorPrimary = 2131034157;
    public static int colorPrimaryDark = 2131034158;
    public static int ic_launcher_background = 2131034180;
    public static int notification_color = 2131034194;
    public static int splash_background = 2131034211;
    public static int app_background = 2131034141;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492866;
    public static int ic_launcher_foreground = 2131492865;
    public static int launcher_icon_foreground = 2131492869;
    public static int launcher_icon_background = 2131492868;
    public static int launcher_icon = 2131492867;

    private mipmap() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 2131820544;
    public static int backup_rules = 2131820545;
    public static int config = 2131820546;
    public static int data_extraction_rules = 2131820547;
    public static int file_paths = 2131820548;

    private xml() {}
  }
}
