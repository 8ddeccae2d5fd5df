// Stand-in for the OTA SDK's resource table (com.realsil.sdk.support.SupportResources), written from
// its callers: the ids they use, each pointing at the aapt-made com.realsil.sdk.support.R, whose
// resources (layouts, ids, strings, menus, preferences) are in src/main/res.
// attr.colorPrimary / attr.colorAccent are handed to SwipeRefreshLayout.setColorSchemeResources,
// which takes colour resources, so they point at the colours rtksdk_color_primary / rtksdk_color_accent.
package com.realsil.sdk.support;

public final class SupportResources {

    public static final class Id {
        public static final int action_scan = R.id.action_scan;
        public static final int action_scan_mode_dual = R.id.action_scan_mode_dual;
        public static final int action_scan_mode_gatt = R.id.action_scan_mode_gatt;
        public static final int action_scan_mode_gatt_strict = R.id.action_scan_mode_gatt_strict;
        public static final int action_scan_mode_spp = R.id.action_scan_mode_spp;
        public static final int action_scan_mode_spp_strict = R.id.action_scan_mode_spp_strict;
        public static final int devices_list = R.id.devices_list;
        public static final int file_name = R.id.file_name;
        public static final int file_size = R.id.file_size;
        public static final int menu_refresh = R.id.menu_refresh;
        public static final int menu_scan = R.id.menu_scan;
        public static final int menu_scan_mode = R.id.menu_scan_mode;
        public static final int menu_stop = R.id.menu_stop;
        public static final int rssi = R.id.rssi;
        public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
        public static final int textview_address = R.id.textview_address;
        public static final int textview_name = R.id.textview_name;
        public static final int textview_type = R.id.textview_type;
        public static final int toolbar_actionbar = R.id.toolbar_actionbar;
        public static final int tv_device_bluetooth_address = R.id.tv_device_bluetooth_address;
        public static final int tv_title = R.id.tv_title;
        public static final int webview = R.id.webview;
    }

    public static final class Layout {
        public static final int actionbar_indeterminate_progress = R.layout.actionbar_indeterminate_progress;
        public static final int rtk_fragment_device_info = R.layout.rtk_fragment_device_info;
        public static final int rtk_fragment_scanner = R.layout.rtk_fragment_scanner;
        public static final int rtksdk_activity_scanner = R.layout.rtksdk_activity_scanner;
        public static final int rtksdk_dialog_scanner = R.layout.rtksdk_dialog_scanner;
        public static final int rtksdk_file_item = R.layout.rtksdk_file_item;
        public static final int rtksdk_fragment_select_file = R.layout.rtksdk_fragment_select_file;
        public static final int rtksdk_scanner_category = R.layout.rtksdk_scanner_category;
        public static final int rtksdk_scanner_device = R.layout.rtksdk_scanner_device;
        public static final int rtksdk_scanner_empty = R.layout.rtksdk_scanner_empty;
    }

    public static final class StringRes {
        public static final int rtk_td_dependence_lib_item = R.string.rtk_td_dependence_lib_item;
        public static final int rtk_td_device_info_item = R.string.rtk_td_device_info_item;
        public static final int rtk_td_device_info_item_warn = R.string.rtk_td_device_info_item_warn;
        public static final int rtksdk_action_cancel = R.string.rtksdk_action_cancel;
        public static final int rtksdk_action_scan = R.string.rtksdk_action_scan;
        public static final int rtksdk_device_bluetooth_address = R.string.rtksdk_device_bluetooth_address;
        public static final int rtksdk_scanner_subtitle_available_devices = R.string.rtksdk_scanner_subtitle_available_devices;
        public static final int rtksdk_scanner_subtitle_bonded_devices = R.string.rtksdk_scanner_subtitle_bonded_devices;
        public static final int rtksdk_title_scanner = R.string.rtksdk_title_scanner;
        public static final int rtksdk_title_select_file = R.string.rtksdk_title_select_file;
        public static final int rtksdk_toast_bt_enable = R.string.rtksdk_toast_bt_enable;
        public static final int rtksdk_toast_bt_not_enable = R.string.rtksdk_toast_bt_not_enable;
        public static final int unknown_device = R.string.unknown_device;
    }

    public static final class Xml {
        public static final int preferences_development = R.xml.preferences_development;
    }

    public static final class attr {
        public static final int colorPrimary = R.color.rtksdk_color_primary;
        public static final int colorAccent = R.color.rtksdk_color_accent;
    }

    public static final class menu {
        public static final int rtksdk_menu_scanner = R.menu.rtksdk_menu_scanner;
        public static final int rtksdk_menu_scan_mode = R.menu.rtksdk_menu_scan_mode;
    }
}
