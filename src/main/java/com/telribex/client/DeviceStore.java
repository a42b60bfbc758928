package com.telribex.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent device list. Storage: app preferences "telribex" key "devices" holds a JSON
 * array [{id,name,ip,port,token,battery,charging}]. Migrates once from the legacy single-host
 * prefs (ip/port/token), which become the first device.
 */
final class DeviceStore {
    static final class Dev {
        String id, name, ip, token;
        int port;
        /** The device's last reported battery. -1/false = never reported. */
        int battery = -1;
        boolean charging = false;
        Dev() {}
        Dev(String name, String ip, int port, String token) {
            this.id = UUID.randomUUID().toString();
            this.name = name; this.ip = ip; this.port = port; this.token = token;
        }
    }

    private static final String KEY = "devices";

    private DeviceStore() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("telribex", Context.MODE_PRIVATE);
    }

    static List<Dev> load(Context c) {
        List<Dev> out = new ArrayList<>();
        String s = prefs(c).getString(KEY, "");
        // No stored list means an empty list, not null.
        if (s == null || s.length() == 0) return out;
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Dev d = new Dev();
                // Entries without an id get a fresh random one, which persists only if this list
                // is saved again.
                d.id = o.optString("id", UUID.randomUUID().toString());
                d.name = o.optString("name", "");
                d.ip = o.optString("ip", "");
                d.port = o.optInt("port", 0);
                d.token = o.optString("token", "");
                d.battery = o.optInt("battery", -1);
                d.charging = o.optBoolean("charging", false);
                // Entries without an IP are skipped, so the next save removes them.
                if (d.ip.length() != 0) out.add(d);
            }
        } catch (Throwable ignored) {} // corrupt store → keep what was read
        return out;
    }

    static void save(Context c, List<Dev> devs) {
        JSONArray arr = new JSONArray();
        for (Dev d : devs) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", d.id);
                o.put("name", d.name);
                o.put("ip", d.ip);
                o.put("port", d.port);
                o.put("token", d.token);
                o.put("battery", d.battery);
                o.put("charging", d.charging);
            } catch (Throwable ignored) {}
            arr.put(o);
        }
        // apply() writes asynchronously; load() sees the new value at once through the in-memory
        // prefs.
        prefs(c).edit().putString(KEY, arr.toString()).apply();
    }

    /** Record a battery reading in the stored entries matching this IP. When both the stored
     *  and the given port are known (> 0) they must match too. Only saves and returns true
     *  when the reading actually changed. */
    static boolean updateBattery(Context c, String ip, int port, int battery, boolean charging) {
        if (ip == null || ip.length() == 0) return false;
        List<Dev> devs = load(c);
        boolean changed = false;
        for (Dev d : devs) {
            if (!ip.equals(d.ip)) continue;
            // Port 0 or less means unknown and matches any port.
            if (d.port > 0 && port > 0 && d.port != port) continue;
            // Unchanged readings are skipped, so an identical report causes no write.
            if (d.battery == battery && d.charging == charging) continue;
            d.battery = battery;
            d.charging = charging;
            changed = true;
        }
        if (changed) save(c, devs);
        return changed;
    }

    /** One-time import of a legacy single-host save. */
    static void migrateLegacy(Context c, int defPort, String defToken) {
        SharedPreferences p = prefs(c);
        // Any stored list, even an empty one, counts as migrated. save() writes KEY, so this runs
        // at most once.
        if (p.contains(KEY)) return; // already on the device store
        String ip = p.getString("ip", "");
        if (ip == null || ip.trim().length() == 0) return; // nothing saved yet
        int port;
        try {
            // A missing, non-string or unparsable legacy port falls back to defPort.
            port = Integer.parseInt(String.valueOf(p.getString("port", "")).trim());
        } catch (Throwable t) {
            port = defPort;
        }
        if (!(port > 0 && port <= 65535)) port = defPort;
        String token = p.getString("token", "");
        if (token == null || token.trim().length() == 0) token = defToken;
        Dev d = new Dev("设备", ip.trim(), port, token.trim());
        List<Dev> devs = new ArrayList<>();
        devs.add(d);
        save(c, devs);
    }

    /** Append one device, persist, and return the updated list. */
    static List<Dev> add(Context c, Dev d) {
        List<Dev> devs = load(c);
        devs.add(d);
        save(c, devs);
        return devs;
    }

    /** Replace the device with the same id, persist, and return the updated list. */
    static List<Dev> update(Context c, Dev d) {
        List<Dev> devs = load(c);
        for (int i = 0; i < devs.size(); i++) {
            // An id with no match leaves the list unchanged; update never adds a device.
            if (devs.get(i).id.equals(d.id)) { devs.set(i, d); break; }
        }
        save(c, devs);
        return devs;
    }

    /** Remove one device, persist, and return the updated list. */
    static List<Dev> remove(Context c, String id) {
        List<Dev> devs = load(c);
        for (int i = 0; i < devs.size(); i++) {
            // Only the first entry with that id is removed, and the list is saved either way.
            if (devs.get(i).id.equals(id)) { devs.remove(i); break; }
        }
        save(c, devs);
        return devs;
    }

    /** The saved default port/token, or the given fallbacks when nothing was saved yet. */
    static int defaultPort(Context c, int def) { return prefs(c).getInt("def_port", def); }
    static String defaultToken(Context c, String def) { return prefs(c).getString("def_token", def); }
    static void setDefaults(Context c, int port, String token) {
        prefs(c).edit().putInt("def_port", port).putString("def_token", token).apply();
    }

    /**
     * Set newToken on every device whose token is empty or equals oldToken. Returns how many
     * devices were changed.
     */
    static int syncTokensFrom(Context c, String oldToken, String newToken) {
        List<Dev> devs = load(c);
        int changed = 0;
        for (Dev d : devs) {
            // A null stored token counts as empty; stored tokens are trimmed before comparing with
            // oldToken.
            String token = d.token == null ? "" : d.token.trim();
            if (token.isEmpty() || token.equals(oldToken)) {
                // newToken is stored as given, without trimming.
                d.token = newToken;
                changed++;
            }
        }
        if (changed > 0) save(c, devs);
        return changed;
    }

    /** The saved default mode, or -1 when unset. */
    static int mode(Context c) { return prefs(c).getInt("def_mode", -1); }
    static void setMode(Context c, int mode) { prefs(c).edit().putInt("def_mode", mode).apply(); }
}
