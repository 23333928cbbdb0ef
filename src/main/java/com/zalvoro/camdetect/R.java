package com.zalvoro.camdetect;

public final class R {
  private R() { }

  public static final class bool {
    private bool() {}

    public static int enable_companion_guard = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int switch_thumb_blue = 0x7f050051;
    public static int switch_track_blue = 0x7f050058;
    public static int zalvoro_accent = 0x7f05005b;
    public static int zalvoro_alert = 0x7f05005c;
    public static int zalvoro_alert_soft = 0x7f05005d;
    public static int zalvoro_border = 0x7f05005e;
    public static int zalvoro_brand = 0x7f05005f;
    public static int zalvoro_brand_dark = 0x7f050060;
    public static int zalvoro_brand_soft = 0x7f050061;
    public static int zalvoro_dark_bg = 0x7f050062;
    public static int zalvoro_dark_border = 0x7f050063;
    public static int zalvoro_dark_secondary = 0x7f050064;
    public static int zalvoro_dark_surface = 0x7f050065;
    public static int zalvoro_dark_surface_2 = 0x7f050066;
    public static int zalvoro_dark_text = 0x7f050067;
    public static int zalvoro_home_bg = 0x7f050068;
    public static int zalvoro_success = 0x7f050069;
    public static int zalvoro_success_soft = 0x7f05006a;
    public static int zalvoro_surface = 0x7f05006b;
    public static int zalvoro_text_primary = 0x7f05006c;
    public static int zalvoro_text_secondary = 0x7f05006d;
    public static int zalvoro_warning = 0x7f05006e;
    public static int zalvoro_warning_soft = 0x7f05006f;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_about_info = 0x7f07004f;
    public static int bg_about_update = 0x7f070050;
    public static int bg_brand_mark = 0x7f070051;
    public static int bg_button_dark_primary = 0x7f070052;
    public static int bg_button_dark_secondary = 0x7f070053;
    public static int bg_button_primary = 0x7f070054;
    public static int bg_button_secondary = 0x7f070055;
    public static int bg_card_white = 0x7f070056;
    public static int bg_dark_card = 0x7f070057;
    public static int bg_dark_card_emphasis = 0x7f070058;
    public static int bg_detection_pulse_core = 0x7f070059;
    public static int bg_detection_pulse_ring = 0x7f07005a;
    public static int bg_feedback_dialog = 0x7f07005b;
    public static int bg_feedback_icon = 0x7f07005c;
    public static int bg_feedback_input = 0x7f07005d;
    public static int bg_home_status_alert = 0x7f07005e;
    public static int bg_home_status_neutral = 0x7f07005f;
    public static int bg_home_status_safe = 0x7f070060;
    public static int bg_pill = 0x7f070061;
    public static int bg_result_neutral = 0x7f070062;
    public static int bg_result_positive = 0x7f070063;
    public static int bg_result_warning = 0x7f070064;
    public static int bg_status_orb_alert = 0x7f070065;
    public static int bg_status_orb_neutral = 0x7f070066;
    public static int bg_status_orb_safe = 0x7f070067;
    public static int bg_status_scan_ring = 0x7f070068;
    public static int bg_title_dot = 0x7f070069;
    public static int bg_track = 0x7f07006a;
    public static int bg_update_success_icon = 0x7f07006b;
    public static int ic_launcher = 0x7f07007a;
    public static int proximity_panel = 0x7f070088;
  }

  public static final class id {
    private id() {}

    public static int aboutUpdateProgress = 0x7f080006;
    public static int aboutUpdateStatus = 0x7f080007;
    public static int appVersionValue = 0x7f08003f;
    public static int bitrate = 0x7f080042;
    public static int brandLogo = 0x7f080045;
    public static int btnAboutClose = 0x7f080046;
    public static int btnAdvancedTools = 0x7f080047;
    public static int btnBackHome = 0x7f080048;
    public static int btnCalibrate = 0x7f080049;
    public static int btnCheckUpdates = 0x7f08004a;
    public static int btnDetect = 0x7f08004b;
    public static int btnFeedbackCancel = 0x7f08004c;
    public static int btnFeedbackHome = 0x7f08004d;
    public static int btnFeedbackLocate = 0x7f08004e;
    public static int btnFeedbackSubmit = 0x7f08004f;
    public static int btnFirmwareTargetC3 = 0x7f080050;
    public static int btnFirmwareTargetC5 = 0x7f080051;
    public static int btnFirmwareTargetCancel = 0x7f080052;
    public static int btnFirmwareUpdateDone = 0x7f080053;
    public static int btnLocate = 0x7f080054;
    public static int btnRebaseline = 0x7f080055;
    public static int btnRebindDetector = 0x7f080056;
    public static int btnRetarget = 0x7f080057;
    public static int btnSentinel = 0x7f080058;
    public static int btnSentinelLocate = 0x7f080059;
    public static int btnSwitchTarget = 0x7f08005a;
    public static int btnUpdateApp = 0x7f08005b;
    public static int btnUpdateFirmware = 0x7f08005c;
    public static int calibrationText = 0x7f08005e;
    public static int detectionPanel = 0x7f08006a;
    public static int detectionPulseCore = 0x7f08006b;
    public static int detectionPulseRing = 0x7f08006c;
    public static int detectionStateText = 0x7f08006d;
    public static int distanceText = 0x7f080070;
    public static int feedbackDescription = 0x7f080076;
    public static int feedbackDescriptionError = 0x7f080077;
    public static int firmwareTargetHint = 0x7f080078;
    public static int firmwareTargetMessage = 0x7f080079;
    public static int firmwareTargetTitle = 0x7f08007a;
    public static int firmwareUpdateSuccessMessage = 0x7f08007b;
    public static int firmwareVersionValue = 0x7f08007c;
    public static int guidanceText = 0x7f080080;
    public static int legacyAdvancedTools = 0x7f08008a;
    public static int legacyLocationControls = 0x7f08008b;
    public static int locationPanel = 0x7f080090;
    public static int operationEyebrow = 0x7f08009c;
    public static int operationProgress = 0x7f08009d;
    public static int qualityText = 0x7f0800a1;
    public static int result = 0x7f0800a3;
    public static int resultPanel = 0x7f0800a4;
    public static int resultTechnicalText = 0x7f0800a5;
    public static int resultTitle = 0x7f0800a6;
    public static int rootScroll = 0x7f0800a9;
    public static int sentinelEnabled = 0x7f0800b9;
    public static int sentinelFooter = 0x7f0800ba;
    public static int sentinelHome = 0x7f0800bb;
    public static int sentinelIcon = 0x7f0800bc;
    public static int sentinelPanel = 0x7f0800bd;
    public static int sentinelPulseRing = 0x7f0800be;
    public static int sentinelStateTitle = 0x7f0800bf;
    public static int sentinelSummary = 0x7f0800c0;
    public static int showDetails = 0x7f0800c3;
    public static int signalBar = 0x7f0800c6;
    public static int signalPanel = 0x7f0800c7;
    public static int signalText = 0x7f0800c8;
    public static int soundGuide = 0x7f0800c9;
    public static int status = 0x7f0800d0;
    public static int targetSwitchPanel = 0x7f0800e1;
    public static int targetSwitcherText = 0x7f0800e2;
    public static int targetText = 0x7f0800e3;
    public static int technicalText = 0x7f0800e4;
    public static int track = 0x7f0800ef;
    public static int trendText = 0x7f0800f0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int activity_main_product = 0x7f0b001d;
    public static int dialog_about = 0x7f0b001f;
    public static int dialog_feedback = 0x7f0b0020;
    public static int dialog_firmware_target = 0x7f0b0021;
    public static int dialog_firmware_update_success = 0x7f0b0022;
  }

  public static final class string {
    private string() {}

    public static int about_title = 0x7f0c001b;
    public static int app_name = 0x7f0c001d;
    public static int feedback_title = 0x7f0c0025;
  }

  public static final class style {
    private style() {}

    public static int Dialog_Zalvoro_Feedback = 0x7f0d00a1;
    public static int Theme_Zalvoro = 0x7f0d010b;
    public static int Widget_Zalvoro_DarkPrimaryButton = 0x7f0d0160;
    public static int Widget_Zalvoro_DarkSecondaryButton = 0x7f0d0161;
    public static int Widget_Zalvoro_PrimaryButton = 0x7f0d0162;
    public static int Widget_Zalvoro_SecondaryButton = 0x7f0d0163;
  }

  public static final class xml {
    private xml() {}

    public static int feedback_file_paths = 0x7f0f0000;
  }
}
