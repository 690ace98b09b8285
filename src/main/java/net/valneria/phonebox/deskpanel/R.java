package net.valneria.phonebox.deskpanel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int quick_settings_tile = 2130837504;
  }

  public static final class color {
    private color() {}

    public static int ic_bg = 2130903040;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 2131034112;

    public static int ic_tile = 2131034113;
  }

  public static final class id {
    private id() {}

    public static int bridge_app_icon = 2131099688;

    public static int bridge_app_label = 2131099689;

    public static int bridge_app_switch = 2131099690;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class string {
    private string() {}

    public static int bridge_access_button = 2131361792;

    public static int bridge_access_granted = 2131361793;

    public static int bridge_access_idle = 2131361794;

    public static int bridge_access_missing = 2131361795;

    public static int bridge_app_info_button = 2131361796;

    public static int bridge_apps_all = 2131361797;

    public static int bridge_apps_title = 2131361798;

    public static int bridge_clipboard_help = 2131361799;

    public static int bridge_clipboard_switch = 2131361800;

    public static int bridge_confirm_more = 2131361801;

    public static int bridge_confirm_title = 2131361802;

    public static int bridge_last_failed = 2131361803;

    public static int bridge_last_none = 2131361804;

    public static int bridge_last_off = 2131361805;

    public static int bridge_last_ok = 2131361806;

    public static int bridge_media_help = 2131361807;

    public static int bridge_media_switch = 2131361808;

    public static int bridge_notification_channel = 2131361809;

    public static int bridge_notification_title = 2131361810;

    public static int bridge_notifications_help = 2131361811;

    public static int bridge_notifications_switch = 2131361812;

    public static int bridge_pair_again = 2131361813;

    public static int bridge_restricted_help = 2131361814;

    public static int bridge_send_nothing = 2131361815;

    public static int bridge_send_off = 2131361816;

    public static int bridge_send_to_mac = 2131361817;

    public static int bridge_send_too_large = 2131361818;

    public static int bridge_send_unknown = 2131361819;

    public static int bridge_send_unreachable = 2131361820;

    public static int bridge_sent = 2131361821;

    public static int bridge_state_mac_off = 2131361822;

    public static int bridge_state_off = 2131361823;

    public static int bridge_state_running = 2131361824;

    public static int bridge_state_stopped = 2131361825;

    public static int bridge_state_unsupported = 2131361826;

    public static int bridge_state_waiting = 2131361827;

    public static int bridge_title = 2131361828;

    public static int conn_auto = 2131361829;

    public static int conn_auto_hint = 2131361830;

    public static int conn_found = 2131361831;

    public static int conn_hint = 2131361832;

    public static int conn_invalid = 2131361833;

    public static int conn_message = 2131361834;

    public static int conn_none = 2131361835;

    public static int conn_not_found = 2131361836;

    public static int conn_not_paired = 2131361837;

    public static int conn_route_none = 2131361838;

    public static int conn_save = 2131361839;

    public static int conn_saved = 2131361840;

    public static int conn_search = 2131361841;

    public static int conn_searching = 2131361842;

    public static int conn_title = 2131361843;

    public static int no_clock_app = 2131361844;

    public static int ok = 2131361845;

    public static int pair_done = 2131361846;

    public static int pair_failed_answer = 2131361847;

    public static int pair_failed_certificate = 2131361848;

    public static int pair_failed_code = 2131361849;

    public static int pair_failed_title = 2131361850;

    public static int pair_failed_unreachable = 2131361851;

    public static int pair_message = 2131361852;

    public static int pair_negative = 2131361853;

    public static int pair_positive = 2131361854;

    public static int pair_progress = 2131361855;

    public static int pair_title = 2131361856;

    public static int webview_failed = 2131361858;
  }

  public static final class style {
    private style() {}

    public static int Theme_DeskPanel = 2131427333;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 2131558400;

    public static int network_security_config = 2131558401;
  }
}
