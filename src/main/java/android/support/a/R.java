package android.support.a;

public final class R {
    public static final class color {
        public static final int notification_action_color_filter = 0x7f0600fd;
        public static final int notification_icon_bg_color = 0x7f0600fe;
        public static final int ripple_material_light = 0x7f060143;
        public static final int secondary_text_default_material_light = 0x7f060147;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07005e;
        public static final int compat_button_inset_vertical_material = 0x7f07005f;
        public static final int compat_button_padding_horizontal_material = 0x7f070060;
        public static final int compat_button_padding_vertical_material = 0x7f070061;
        public static final int compat_control_corner_material = 0x7f070062;
        public static final int notification_action_icon_size = 0x7f0700ad;
        public static final int notification_action_text_size = 0x7f0700ae;
        public static final int notification_big_circle_margin = 0x7f0700af;
        public static final int notification_content_margin_start = 0x7f0700b0;
        public static final int notification_large_icon_height = 0x7f0700b1;
        public static final int notification_large_icon_width = 0x7f0700b2;
        public static final int notification_main_column_padding_top = 0x7f0700b3;
        public static final int notification_media_narrow_margin = 0x7f0700b4;
        public static final int notification_right_icon_size = 0x7f0700b5;
        public static final int notification_right_side_padding_top = 0x7f0700b6;
        public static final int notification_small_icon_background_padding = 0x7f0700b7;
        public static final int notification_small_icon_size_as_large = 0x7f0700b8;
        public static final int notification_subtext_size = 0x7f0700b9;
        public static final int notification_top_pad = 0x7f0700ba;
        public static final int notification_top_pad_large_text = 0x7f0700bb;
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0800ad;
        public static final int notification_bg = 0x7f0800ae;
        public static final int notification_bg_low = 0x7f0800af;
        public static final int notification_bg_low_normal = 0x7f0800b0;
        public static final int notification_bg_low_pressed = 0x7f0800b1;
        public static final int notification_bg_normal = 0x7f0800b2;
        public static final int notification_bg_normal_pressed = 0x7f0800b3;
        public static final int notification_icon_background = 0x7f0800b4;
        public static final int notification_template_icon_bg = 0x7f0800b5;
        public static final int notification_template_icon_low_bg = 0x7f0800b6;
        public static final int notification_tile_bg = 0x7f0800b7;
        public static final int notify_panel_notification_icon_bg = 0x7f0800b8;
    }

    public static final class id {
        public static final int action_container = 0x7f090019;
        public static final int action_divider = 0x7f09001b;
        public static final int action_image = 0x7f09001c;
        public static final int action_text = 0x7f090022;
        public static final int actions = 0x7f090023;
        public static final int async = 0x7f09003f;
        public static final int blocking = 0x7f09004d;
        public static final int chronometer = 0x7f090059;
        public static final int forever = 0x7f090098;
        public static final int icon = 0x7f0900a4;
        public static final int icon_group = 0x7f0900a6;
        public static final int info = 0x7f0900ad;
        public static final int italic = 0x7f0900b2;
        public static final int line1 = 0x7f0900c0;
        public static final int line3 = 0x7f0900c1;
        public static final int normal = 0x7f0900da;
        public static final int notification_background = 0x7f0900db;
        public static final int notification_main_column = 0x7f0900dc;
        public static final int notification_main_column_container = 0x7f0900dd;
        public static final int right_icon = 0x7f09010f;
        public static final int right_side = 0x7f090110;
        public static final int tag_transition_group = 0x7f09014d;
        public static final int text = 0x7f09014e;
        public static final int text2 = 0x7f09014f;
        public static final int time = 0x7f090157;
        public static final int title = 0x7f09015b;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0a000a;
    }

    public static final class layout {
        public static final int notification_action = 0x7f0b0044;
        public static final int notification_action_tombstone = 0x7f0b0045;
        public static final int notification_template_custom_big = 0x7f0b004c;
        public static final int notification_template_icon_group = 0x7f0b004d;
        public static final int notification_template_part_chronometer = 0x7f0b0051;
        public static final int notification_template_part_time = 0x7f0b0052;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0d0156;
    }

    public static final class styleable {
        public static final int[] FontFamily;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        static {
            FontFamily = new int[]{2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968797, 2130968805, 2130968806};
        }
    }
}
