package com.mironix.android;

/** Resource ids. */
public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 2131034127;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand = 2131165206;
    public static int ic_message_notice = 2131165213;
    public static int ic_messages = 2131165214;
    public static int ic_visibility = 2131165215;
    public static int ic_visibility_off = 2131165216;

    private drawable() {}
  }

  public static final class font {
    public static int iransans = 2131230720;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623937;
    public static int gcm_defaultSenderId = 2131623969;
    public static int google_api_key = 2131623970;
    public static int google_app_id = 2131623971;
    public static int google_crash_reporting_api_key =
        2131623972;
    public static int google_storage_bucket =
        2131623973;
    public static int offline_body = 2131624042;
    public static int offline_title = 2131624043;
    public static int photos = 2131624044;
    public static int project_id = 2131624045;
    public static int retry = 2131624048;
    public static int unavailable = 2131624059;

    private string() {}
  }

  public static final class style {
    public static int Theme_Mironix = 2131689482;

    private style() {}
  }

  public static final class xml {
    public static int photo_paths = 2131820544;
    public static int update_paths = 2131820545;

    private xml() {}
  }
}
