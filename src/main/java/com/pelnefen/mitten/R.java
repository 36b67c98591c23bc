package com.pelnefen.mitten;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f02000f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f04001c;
    public static int ic_launcher_monochrome = 0x7f04001d;
    public static int ic_stat_mitten = 0x7f04001e;
    public static int mitten_home_mark = 0x7f04001f;
    public static int mitten_mark = 0x7f040020;
    public static int ph_arrows_left_right = 0x7f04002e;
    public static int ph_battery_charging = 0x7f04002f;
    public static int ph_bell_ringing = 0x7f040030;
    public static int ph_bell_slash = 0x7f040031;
    public static int ph_bluetooth = 0x7f040032;
    public static int ph_caret_left = 0x7f040033;
    public static int ph_caret_right = 0x7f040034;
    public static int ph_chat_circle_text = 0x7f040035;
    public static int ph_check = 0x7f040036;
    public static int ph_check_circle = 0x7f040037;
    public static int ph_clipboard_text = 0x7f040038;
    public static int ph_clock_counter_clockwise = 0x7f040039;
    public static int ph_copy = 0x7f04003a;
    public static int ph_device_mobile = 0x7f04003b;
    public static int ph_devices = 0x7f04003c;
    public static int ph_dots_three_vertical = 0x7f04003d;
    public static int ph_gear = 0x7f04003e;
    public static int ph_globe = 0x7f04003f;
    public static int ph_hand_tap = 0x7f040040;
    public static int ph_image = 0x7f040041;
    public static int ph_info = 0x7f040042;
    public static int ph_laptop = 0x7f040043;
    public static int ph_lock_key = 0x7f040044;
    public static int ph_magnifying_glass = 0x7f040045;
    public static int ph_music_notes = 0x7f040046;
    public static int ph_paper_plane_tilt = 0x7f040047;
    public static int ph_password = 0x7f040048;
    public static int ph_phone_call = 0x7f040049;
    public static int ph_share_network = 0x7f04004a;
    public static int ph_warning_circle = 0x7f04004b;
    public static int ph_wifi_high = 0x7f04004c;
    public static int ph_x_circle = 0x7f04004d;

    private drawable() {}
  }

  public static final class font {
    public static int fraunces_variable = 0x7f050000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int clip_auto_description = 0x7f0a0008;
    public static int clip_auto_label = 0x7f0a0009;

    private string() {}
  }

  public static final class style {
    public static int Theme_Mitten = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int clip_auto_service = 0x7f0d0000;
    public static int clip_paths = 0x7f0d0001;
    public static int data_extraction_rules = 0x7f0d0002;
    public static int shortcuts = 0x7f0d0003;

    private xml() {}
  }
}
