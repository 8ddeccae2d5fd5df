package com.belvevex.network.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.belvevex.network.util.MeshStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text frames the setup wizard exchanges with the router over Bluetooth. One frame is one
 * line: the command name without its leading slash, a comma, the JSON envelope and a newline,
 * e.g. "GetDevInfo,{...}\n". Replies come back in the same form. The envelope is the one MQTT
 * uses: AppId, Timeout, ErrorCode, Data and Timestamp in whole seconds.
 */
public final class BluetoothProtocol {

    private BluetoothProtocol() {
    }

    /**
     * Builds the request frame for a command such as "/GetDevInfo". An empty string means the
     * frame could not be built; callers send nothing then.
     */
    public static String buildMessage(Context context, String topic, JSONObject data) {
        if (TextUtils.isEmpty(topic)) return "";
        try {
            JSONObject object = new JSONObject();
            object.put("AppId", MeshStorage.getOrCreateUuid(context));
            object.put("Timeout", 0);
            object.put("ErrorCode", 0);
            object.put("Data", data);
            object.put("Timestamp", System.currentTimeMillis() / 1000);
            return commandName(topic) + "," + object.toString() + "\n";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when a reply line answers the given command ("/GetDevInfo" matches "GetDevInfo,{...}").
     */
    public static boolean containsCommand(String message, String topic) {
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(topic)) return false;
        int comma = message.indexOf(',');
        if (comma <= 0) return false;
        return commandName(message.substring(0, comma).trim()).equals(commandName(topic));
    }

    /**
     * The envelope of a reply line, or null when the line carries no JSON object.
     */
    public static JSONObject parseMessage(String message) throws JSONException {
        if (TextUtils.isEmpty(message)) return null;
        int start = message.indexOf('{');
        if (start < 0) return null;
        return new JSONObject(message.substring(start).trim());
    }

    private static String commandName(String topic) {
        return topic.startsWith("/") ? topic.substring(1) : topic;
    }
}
