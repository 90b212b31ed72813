package dorreren.me;

import org.json.JSONObject;

/**
 * One device of the account: its id and RSA public key, plus the name and state shown on the
 * devices screen. Keys read from the database carry no name or state.
 */
public class Device {

    private int deviceId;
    private String rsaKey;
    private String name;
    private boolean online;
    private boolean blocked;

    public Device(int deviceId, String rsaKey) {
        this.deviceId = deviceId;
        this.rsaKey = rsaKey;
    }

    /**
     * One entry of the "devices" object of got_devices_list, keyed there by the device id.
     */
    public Device(JSONObject json, int deviceId) {
        this.deviceId = deviceId;
        // optString would give "null" for an explicit JSON null.
        rsaKey = json.isNull("public_key") ? null : json.optString("public_key");
        name = json.isNull("name") ? null : json.optString("name");
        online = json.optBoolean("online");
        blocked = json.optBoolean("locked");
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getRsaKey() {
        return rsaKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isCurrentDevice() {
        return deviceId == ChatService.getInstance().getMyDeviceId();
    }
}
