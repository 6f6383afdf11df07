package android.support.v7.d;

/**
 * Each int[] lists attribute IDs, and each *_Name constant is a position in that array, not an ID.
 * Edit the entries and the index constants together.
 */
public final class a {

    public static final class b {
        /**
         * The six entries line up with indices 0 to 5 below, from authority through query.
         */
        public static final int[] FontFamily = {2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {2130968788, 2130968796, 2130968797};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * Index 0 is android_orientation and index 1 is android_descendantFocusability. The
         * entries run in ascending order, so the index names follow the array order rather than
         * alphabetical order.
         */
        public static final int[] RecyclerView = {16842948, 16842993, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968828, 2130968888, 2130968903, 2130968909};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }

    /**
     * Values are resource identifiers, not sizes. Consecutive names hold consecutive values within
     * each group.
     */
    public static final class a_2 {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int fastscroll_default_thickness = 2131165310;
        public static final int fastscroll_margin = 2131165311;
        public static final int fastscroll_minimum_range = 2131165312;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165327;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165328;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165329;
        public static final int notification_action_icon_size = 2131165334;
        public static final int notification_action_text_size = 2131165335;
        public static final int notification_big_circle_margin = 2131165336;
        public static final int notification_content_margin_start = 2131165337;
        public static final int notification_large_icon_height = 2131165338;
        public static final int notification_large_icon_width = 2131165339;
        public static final int notification_main_column_padding_top = 2131165340;
        public static final int notification_media_narrow_margin = 2131165341;
        public static final int notification_right_icon_size = 2131165342;
        public static final int notification_right_side_padding_top = 2131165343;
        public static final int notification_small_icon_background_padding = 2131165344;
        public static final int notification_small_icon_size_as_large = 2131165345;
        public static final int notification_subtext_size = 2131165346;
        public static final int notification_top_pad = 2131165347;
        public static final int notification_top_pad_large_text = 2131165348;
    }
}
