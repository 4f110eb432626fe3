/*
 * Boolean key-value store a host activity may implement to persist landscape update flags.
 */
package app.rotate;

public interface SettingsStore {

	public boolean getBoolean(String key, boolean deflt);

	public void setBoolean(String key, boolean value);
}
