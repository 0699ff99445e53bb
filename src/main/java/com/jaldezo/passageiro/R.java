package com.jaldezo.passageiro;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assets_airport = 2131230862;

    public static int assets_approvedpassengerreference = 2131230863;

    public static int assets_barra = 2131230864;

    public static int assets_carcomfort = 2131230865;

    public static int assets_carx = 2131230866;

    public static int assets_driverlivecar = 2131230867;

    public static int assets_drivermapmarker = 2131230868;

    public static int assets_drivermapmarkermedium = 2131230869;

    public static int assets_drivermapmarkersmall = 2131230870;

    public static int assets_drivermapmarkertiny = 2131230871;

    public static int assets_googleg = 2131230872;

    public static int assets_motoapprovedtransparent = 2131230873;

    public static int assets_salvadorheader = 2131230874;

    public static int assets_shopping = 2131230875;

    public static int ic_launcher_background = 2131230931;

    public static int passenger_adaptive_foreground = 2131231018;

    public static int rn_edit_text_material = 2131231027;

    public static int splashscreen_logo = 2131231028;

    private drawable() {}
  }

  public static final class raw {
    public static int keep = 2131886081;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886082;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886083;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886084;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886085;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886086;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886087;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886088;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886089;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886090;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886091;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886092;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886093;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886094;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886095;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886096;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886097;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886098;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886099;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886100;

    private raw() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131951649;

    public static int firebase_database_url = 2131951750;

    public static int gcm_defaultSenderId = 2131951751;

    public static int google_api_key = 2131951755;

    public static int google_app_id = 2131951756;

    public static int google_crash_reporting_api_key = 2131951757;

    public static int google_storage_bucket = 2131951758;

    public static int project_id = 2131951896;

    public static int react_native_dev_server_ip = 2131951900;

    private string() {}
  }

  public static final class color {
    public static int colorPrimary = 2131099702;

    public static int passenger_icon_background = 2131100595;

    public static int splashscreen_background = 2131100620;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017820;

    private style() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427398;

    private integer() {}
  }
}
