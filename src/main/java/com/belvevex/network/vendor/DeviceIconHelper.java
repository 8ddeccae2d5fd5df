package com.belvevex.network.vendor;

import android.text.TextUtils;

import com.taotronics.router.R;

import java.util.Locale;

/**
 * Picks a client device's icon: from its SystemType (1-10) when known, else from words in its
 * host name, else from its MAC (a locally administered, i.e. randomised, address is a phone's).
 */
public class DeviceIconHelper {
    private static DeviceIconHelper instance;

    private DeviceIconHelper() {
    }

    public static synchronized DeviceIconHelper getInstance() {
        if (instance == null) {
            instance = new DeviceIconHelper();
        }
        return instance;
    }

    /**
     * @param systemType 1 Android, 2 iPad, 3 iPhone, 4 Windows, 5 Linux, 6 FreeBSD, 7 MacBook,
     *                   8 BlackBerry, 9 Windows Phone, 10 SymbianOS; -1 or anything else when unknown
     * @return a drawable resource
     */
    public int getDeviceIcon(String mac, int systemType, String hostName) {
        switch (systemType) {
            case 1:
            case 3:
            case 8:
            case 9:
            case 10:
                return R.drawable.ic_device_phone;
            case 2:
                return R.drawable.ic_device_tablet;
            case 4:
            case 5:
            case 6:
            case 7:
                return R.drawable.ic_device_computer;
        }
        if (!TextUtils.isEmpty(hostName)) {
            String name = hostName.toLowerCase(Locale.ENGLISH);
            if (name.contains("ipad") || name.contains("tab")) {
                return R.drawable.ic_device_tablet;
            }
            if (name.contains("iphone") || name.contains("android") || name.contains("phone")) {
                return R.drawable.ic_device_phone;
            }
            if (name.contains("macbook") || name.contains("imac") || name.contains("desktop")
                    || name.contains("laptop") || name.contains("pc") || name.contains("windows")) {
                return R.drawable.ic_device_computer;
            }
        }
        if (mac != null && mac.length() >= 2) {
            try {
                if ((Integer.parseInt(mac.substring(0, 2), 16) & 0x02) != 0) {
                    return R.drawable.ic_device_phone;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return R.drawable.ic_device_unknown;
    }
}
