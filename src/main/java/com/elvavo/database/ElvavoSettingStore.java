/*
 * Wraps one setting key and reads or writes its value through DBSetting, storing numbers as text
 * and parsing them back on read, with a caller-chosen default for a missing or unparsable value.
 */
package com.elvavo.database;

public class ElvavoSettingStore {

	private final String key;

	public ElvavoSettingStore(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getString() {
		// A null default means a key with no stored value reads as null here.
		return getStringOrDefault(null);
	}

	public String getStringOrDefault(String defaultValue) {
		String val = DBSetting.getSettingValue(key);
		return val != null ? val : defaultValue;
	}

	public boolean getBoolean() {
		// Unlike the numeric getters, booleans are not parsed from getString;
		// DBSetting.getBooleanSetting decides how the stored value maps to true or false.
		return getBooleanOrDefault(false);
	}

	public boolean getBooleanOrDefault(boolean defaultValue) {
		return DBSetting.getBooleanSetting(key, defaultValue);
	}

	public int getInt() {
		return getIntOrDefault(0);
	}

	/**
	 * A stored "7" returns 7, while "7.5", "abc" or a missing key fall back to defaultValue
	 * because the parse exception is swallowed.
	 */
	public int getIntOrDefault(int defaultValue) {
		String val = getString();
		if (val != null) {
			try {
				defaultValue = Integer.parseInt(val);
			} catch (Exception ignored) {
			}
		}
		return defaultValue;
	}

	long getLong() {
		return getLongOrDefault(0L);
	}

	public long getLongOrDefault(long defaultValue) {
		String val = getString();
		if (val != null) {
			try {
				defaultValue = Long.parseLong(val);
			} catch (Exception ignored) {
			}
		}
		return defaultValue;
	}

	public double getDouble() {
		return getDoubleOrDefault(0);
	}

	public double getDoubleOrDefault(double defaultValue) {
		String val = getString();
		if (val != null) {
			try {
				defaultValue = Double.parseDouble(val);
			} catch (Exception ignored) {
			}
		}
		return defaultValue;
	}

	public void setString(String value) {
		DBSetting.saveSetting(key, value);
	}

	public void setInt(int value) {
		DBSetting.saveSetting(key, value);
	}

	public void setLong(long value) {
		DBSetting.saveSetting(key, value);
	}

	public void setBoolean(boolean value) {
		DBSetting.saveSetting(key, value);
	}

	public void setDouble(double value) {
		// Saved as text, so 2.5 becomes "2.5", which getDoubleOrDefault parses back.
		DBSetting.saveSetting(key, String.valueOf(value));
	}

}
