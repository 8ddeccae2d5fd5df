package com.belvevex.network.util;

import android.content.Context;

import com.belvevex.network.vendor.OrderedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the time-zone tables in assets (zone-en/ja/de.properties). Each key is "zone" plus the
 * zone number the router uses, each value the zone's label with its "(GMT+hh:mm)" offset.
 */
public class AssetConfigs {

    /**
     * The whole table in file order; empty when the file cannot be read.
     */
    public static OrderedProperties loadZoneProperties(Context context, String fileName) {
        OrderedProperties properties = new OrderedProperties();
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.error("load " + fileName + " fail:" + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    /**
     * The label of zone number, or null when the table has no such zone.
     */
    public static String getZoneProperty(Context context, int number, String fileName) {
        return loadZoneProperties(context, fileName).getProperty("zone" + number);
    }
}
