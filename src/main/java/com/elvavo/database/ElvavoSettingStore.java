/*
 * Binds one fixed setting key to typed read and write accessors that go through DBSetting's static
 * get, getAsBoolean and set calls. Strings come back as stored, or as the given default when
 * DBSetting returns null. The int, long and double readers parse the stored string themselves and
 * fall back to the default on any parse failure, while booleans are converted by DBSetting. Writes
 * hand the value to DBSetting, with doubles passed as text.
 */
package com.elvavo.database;

public class ElvavoSettingStore {

    private final String key;

    public ElvavoSettingStore(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public String value() {
        // Returns null when no value is stored.
        return value(null);
    }

    public String value(String defaultValue) {
        String value = DBSetting.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public boolean booleanValue() {
        return booleanValue(false);
    }

    public boolean booleanValue(boolean defaultValue) {
        return DBSetting.getAsBoolean(key, defaultValue);
    }

    public int intValue() {
        return intValue(0);
    }

    /**
     * The default doubles as the result: stored "42" gives 42, while "4.2" or "abc" throws inside
     * parseInt, is swallowed, and leaves the default.
     */
    public int intValue(int defaultValue) {
        String value = value();
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Package access, so only code in com.elvavo.database can call this overload.
     */
    long longValue() {
        return longValue(0);
    }

    public long longValue(long defaultValue) {
        String value = value();
        if (value != null) {
            try {
                defaultValue = Long.parseLong(value);
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    public double doubleValue() {
        return doubleValue(0d);
    }

    public double doubleValue(double defaultValue) {
        String value = value();
        if (value != null) {
            try {
                defaultValue = Double.parseDouble(value);
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    public void set(String value) {
        DBSetting.set(key, value);
    }

    public void set(int value) {
        DBSetting.set(key, value);
    }

    public void set(long value) {
        DBSetting.set(key, value);
    }

    public void set(boolean value) {
        DBSetting.set(key, value);
    }

    public void set(double value) {
        // Stored as its String.valueOf text, for example 0.5 becomes "0.5", which doubleValue
        // parses back to 0.5.
        DBSetting.set(key, String.valueOf(value));
    }
}
