package io.nekohasekai.sfa;

/** Aggregates references to application resources. */
public final class R {

  private R() {
    // Prevent instantiation
  }

  /** A {@link R} class that holds references to array resources. */
  public static final class array {
    private array() {
      // Prevent instantiation
    }

    public static final int enabled = 2130903040;
    public static final int per_app_proxy_update_on_change_value = 2130903041;
    public static final int profile_source = 2130903042;
    public static final int profile_type = 2130903043;
  }

  /** A {@link R} class that holds references to color resources. */
  public static final class color {
    private color() {
      // Prevent instantiation
    }

    public static final int blue_grey_600 = 2131099681;
    public static final int ic_launcher_background = 2131099759;
    public static final int log_blue = 2131099760;
    public static final int log_blue_light = 2131099761;
    public static final int log_green = 2131099762;
    public static final int log_purple = 2131099763;
    public static final int log_red = 2131099764;
    public static final int log_red_light = 2131099765;
    public static final int log_white = 2131099766;
    public static final int log_yellow = 2131099767;
    public static final int seed = 2131100439;
  }

  /** A {@link R} class that holds references to drawable resources */
  public static final class drawable {
    private drawable() {
      // Prevent instantiation
    }

    public static final int bg_rounded_rectangle = 2131230841;
    public static final int bg_rounded_rectangle_active = 2131230842;
    public static final int ic_arrow_back_24 = 2131230877;
    public static final int ic_baseline_create_new_folder_24 = 2131230880;
    public static final int ic_baseline_file_open_24 = 2131230881;
    public static final int ic_crown = 2131230890;
    public static final int ic_dashboard_black_24dp = 2131230891;
    public static final int ic_delete_24 = 2131230892;
    public static final int ic_edit_24 = 2131230893;
    public static final int ic_electric_bolt_24 = 2131230894;
    public static final int ic_expand_less_24 = 2131230895;
    public static final int ic_expand_more_24 = 2131230896;
    public static final int ic_find_in_page_24 = 2131230897;
    public static final int ic_google = 2131230898;
    public static final int ic_insert_drive_file_24 = 2131230899;
    public static final int ic_ios_share_24 = 2131230900;
    public static final int ic_launcher_foreground = 2131230902;
    public static final int ic_menu = 2131230906;
    public static final int ic_message_24 = 2131230907;
    public static final int ic_more_vert_24 = 2131230908;
    public static final int ic_note_add_24 = 2131230913;
    public static final int ic_play_arrow_24 = 2131230914;
    public static final int ic_qr_code_2_24 = 2131230915;
    public static final int ic_settings_24 = 2131230917;
    public static final int ic_stop_24 = 2131230918;
    public static final int ic_telegram = 2131230919;
    public static final int ic_tortoise = 2131230920;
    public static final int ic_update_24 = 2131230921;
    public static final int ic_dradedex_notification = 2131230922;
    public static final int dradedex_logo = 2131231000;
    public static final int dradedex_logo_center = 2131231001;
    public static final int dradedex_logo_complex = 2131231002;
  }

  public static final class font {
    private font() {
      // Prevent instantiation
    }

    public static final int inter_bold = 2131296256;
    public static final int inter_medium = 2131296257;
    public static final int inter_regular = 2131296258;
    public static final int inter_semibold = 2131296259;
  }

  /** A {@link R} class that holds references to mipmap resources. */
  public static final class mipmap {
    private mipmap() {
      // Prevent instantiation
    }

    public static final int ic_launcher = 2131689472;
    public static final int ic_launcher_round = 2131689473;
  }

  /** A {@link R} class that holds references to literal strings and formats. */
  public static final class string {
    private string() {
      // Prevent instantiation
    }

    public static final int action_deselect = 2131886107;
    public static final int action_open = 2131886108;
    public static final int action_scan_vpn = 2131886109;
    public static final int action_select = 2131886110;
    public static final int action_start = 2131886111;
    public static final int app_name = 2131886113;
    public static final int background_permission = 2131886116;
    public static final int background_permission_description = 2131886117;
    public static final int check_update = 2131886134;
    public static final int check_update_automatic = 2131886135;
    public static final int content_description_app_icon = 2131886157;
    public static final int core = 2131886160;
    public static final int core_data_size = 2131886161;
    public static final int core_version = 2131886162;
    public static final int disabled = 2131886165;
    public static final int dynamic_notification = 2131886167;
    public static final int enabled = 2131886168;
    public static final int error_title = 2131886171;
    public static final int expand = 2131886172;
    public static final int file_manager_missing = 2131886181;
    public static final int group_selected_title = 2131886182;
    public static final int http_proxy = 2131886184;
    public static final int icloud_profile_unsupported = 2131886185;
    public static final int import_profile = 2131886187;
    public static final int import_profile_message = 2131886188;
    public static final int import_remote_profile = 2131886189;
    public static final int import_remote_profile_message = 2131886190;
    public static final int loading = 2131886194;
    public static final int location_permission_background_description = 2131886195;
    public static final int location_permission_description = 2131886196;
    public static final int location_permission_title = 2131886197;
    public static final int memory_limit = 2131886293;
    public static final int menu_delete = 2131886294;
    public static final int menu_format = 2131886295;
    public static final int menu_redo = 2131886296;
    public static final int menu_share = 2131886297;
    public static final int menu_undo = 2131886298;
    public static final int message_debug_tools = 2131886299;
    public static final int message_import_from_clipboard = 2131886300;
    public static final int message_scan_app_error = 2131886301;
    public static final int message_scan_app_found = 2131886302;
    public static final int message_scan_app_no_apps_found = 2131886303;
    public static final int message_scan_vpn = 2131886304;
    public static final int message_scanning = 2131886305;
    public static final int no_thanks = 2131886369;
    public static final int no_updates_available = 2131886370;
    public static final int notification_connected = 2131886373;
    public static final int notification_connected_default = 2131886374;
    public static final int notification_connecting = 2131886375;
    public static final int notification_failover = 2131886376;
    public static final int notification_paused = 2131886377;
    public static final int notification_permission_required_description = 2131886378;
    public static final int notification_permission_title = 2131886379;
    public static final int notification_reconnecting = 2131886380;
    public static final int ok = 2131886381;
    public static final int open_settings = 2131886382;
    public static final int per_app_proxy_action_copy = 2131886388;
    public static final int per_app_proxy_action_copy_application_label = 2131886389;
    public static final int per_app_proxy_action_copy_package_name = 2131886390;
    public static final int per_app_proxy_action_copy_uid = 2131886391;
    public static final int per_app_proxy_backup = 2131886392;
    public static final int per_app_proxy_description = 2131886393;
    public static final int per_app_proxy_export = 2131886394;
    public static final int per_app_proxy_filter = 2131886395;
    public static final int per_app_proxy_hide_disabled_apps = 2131886396;
    public static final int per_app_proxy_hide_offline_apps = 2131886397;
    public static final int per_app_proxy_hide_system_apps = 2131886398;
    public static final int per_app_proxy_import = 2131886399;
    public static final int per_app_proxy_mode = 2131886400;
    public static final int per_app_proxy_mode_exclude = 2131886401;
    public static final int per_app_proxy_mode_exclude_description = 2131886402;
    public static final int per_app_proxy_mode_include = 2131886403;
    public static final int per_app_proxy_mode_include_description = 2131886404;
    public static final int per_app_proxy_scan = 2131886405;
    public static final int per_app_proxy_scan_china_apps = 2131886406;
    public static final int per_app_proxy_select = 2131886407;
    public static final int per_app_proxy_select_all = 2131886408;
    public static final int per_app_proxy_select_none = 2131886409;
    public static final int per_app_proxy_sort_mode = 2131886410;
    public static final int per_app_proxy_sort_mode_install_time = 2131886411;
    public static final int per_app_proxy_sort_mode_name = 2131886412;
    public static final int per_app_proxy_sort_mode_package_name = 2131886413;
    public static final int per_app_proxy_sort_mode_reverse = 2131886414;
    public static final int per_app_proxy_sort_mode_uid = 2131886415;
    public static final int per_app_proxy_sort_mode_update_time = 2131886416;
    public static final int per_app_proxy_update_on_change = 2131886417;
    public static final int privacy_policy = 2131886419;
    public static final int profile = 2131886420;
    public static final int profile_add_create_manually = 2131886421;
    public static final int profile_add_import_file = 2131886422;
    public static final int profile_add_scan_enable_torch = 2131886423;
    public static final int profile_add_scan_qr_code = 2131886424;
    public static final int profile_add_scan_use_front_camera = 2131886425;
    public static final int profile_add_scan_use_vendor_analyzer = 2131886426;
    public static final int profile_auto_update = 2131886427;
    public static final int profile_auto_update_interval = 2131886428;
    public static final int profile_auto_update_interval_minimum_hint = 2131886429;
    public static final int profile_check = 2131886430;
    public static final int profile_create = 2131886431;
    public static final int profile_edit_content = 2131886432;
    public static final int profile_empty = 2131886433;
    public static final int profile_import_file = 2131886434;
    public static final int profile_input_required = 2131886435;
    public static final int profile_item_last_updated = 2131886436;
    public static final int profile_last_updated = 2131886437;
    public static final int profile_name = 2131886438;
    public static final int profile_override_configure = 2131886439;
    public static final int profile_override_description = 2131886440;
    public static final int profile_share = 2131886441;
    public static final int profile_share_url = 2131886442;
    public static final int profile_source = 2131886443;
    public static final int profile_source_create_new = 2131886444;
    public static final int profile_source_import = 2131886445;
    public static final int profile_type = 2131886446;
    public static final int profile_type_local = 2131886447;
    public static final int profile_type_remote = 2131886448;
    public static final int profile_update = 2131886449;
    public static final int profile_url = 2131886450;
    public static final int quick_toggle = 2131886451;
    public static final int read_more = 2131886454;
    public static final int request_background_permission = 2131886455;
    public static final int reset_vpn = 2131886456;
    public static final int search = 2131886457;
    public static final int service_error_deprecated_warning_documentation = 2131886463;
    public static final int service_error_empty_configuration = 2131886464;
    public static final int service_error_missing_notification_permission = 2131886465;
    public static final int service_error_missing_permission = 2131886466;
    public static final int service_error_title_create_service = 2131886467;
    public static final int service_error_title_deprecated_warning = 2131886468;
    public static final int service_error_title_start_command_server = 2131886469;
    public static final int service_error_title_start_service = 2131886470;
    public static final int settings_clear_working_directory = 2131886471;
    public static final int sponsor = 2131886475;
    public static final int sponsor_message = 2131886476;
    public static final int status_connections = 2131886481;
    public static final int status_connections_inbound = 2131886482;
    public static final int status_connections_outbound = 2131886483;
    public static final int status_default = 2131886484;
    public static final int status_downlink = 2131886485;
    public static final int status_goroutines = 2131886486;
    public static final int status_memory = 2131886487;
    public static final int status_started = 2131886488;
    public static final int status_starting = 2131886489;
    public static final int status_status = 2131886490;
    public static final int status_stopping = 2131886491;
    public static final int status_traffic = 2131886492;
    public static final int status_traffic_total = 2131886493;
    public static final int status_uplink = 2131886494;
    public static final int stop = 2131886495;
    public static final int title_app_settings = 2131886500;
    public static final int title_configuration = 2131886501;
    public static final int title_dashboard = 2131886502;
    public static final int title_debug = 2131886503;
    public static final int title_edit_configuration = 2131886504;
    public static final int title_edit_profile = 2131886505;
    public static final int title_groups = 2131886506;
    public static final int title_log = 2131886507;
    public static final int title_new_profile = 2131886508;
    public static final int title_overview = 2131886509;
    public static final int title_per_app_proxy = 2131886510;
    public static final int title_profile_override = 2131886511;
    public static final int title_scan_result = 2131886512;
    public static final int title_scan_vpn = 2131886513;
    public static final int title_settings = 2131886514;
    public static final int toast_app_list_empty = 2131886515;
    public static final int toast_clipboard_empty = 2131886516;
    public static final int toast_copied_to_clipboard = 2131886517;
    public static final int toast_imported_from_clipboard = 2131886518;
    public static final int urltest = 2131886521;
    public static final int vpn_app_type = 2131886524;
    public static final int vpn_app_type_other = 2131886525;
    public static final int vpn_core_path = 2131886526;
    public static final int vpn_core_type = 2131886527;
    public static final int vpn_core_type_unknown = 2131886528;
    public static final int vpn_golang_version = 2131886529;
  }

  /** A {@link R} class that holds references to style resources. */
  public static final class style {
    private style() {
      // Prevent instantiation
    }

    public static final int AppTheme = 2131951627;
    public static final int AppTheme_Base = 2131951628;
    public static final int AppTheme_Base_V23 = 2131951629;
    public static final int AppTheme_Base_V23_Night = 2131951630;
    public static final int AppTheme_Base_V26 = 2131951631;
    public static final int AppTheme_Base_V26_Night = 2131951632;
    public static final int AppTheme_Base_V27 = 2131951633;
    public static final int AppTheme_Translucent = 2131951634;
    public static final int BottomSheetDialogTheme = 2131951912;
  }

  /** A {@link R} class that holds references to XML resources. */
  public static final class xml {
    private xml() {
      // Prevent instantiation
    }

    public static final int backup_rules = 2132082688;
    public static final int cache_paths = 2132082689;
    public static final int data_extraction_rules = 2132082691;
    public static final int shortcuts = 2132082693;
  }
}
