package zalrivio.jroboplc.core.api;

import java.nio.file.Path;
import java.util.List;

/**
 * Access to the values of the main configuration and its module entries
 */
public interface Configuration {
	public String get(Object conf, String key, String def);
	public boolean get(Object conf, String key, boolean def);
	public int get(Object conf, String key, int def);
	/**
	 * @return the value, or null if there is none
	 */
	public Object get(Object conf, String key);
	/**
	 * @return the value as a list: null gives an empty list, one value a list of one
	 */
	public List<Object> toList(Object value);
	/**
	 * @return folder of the configuration file, relative paths start there
	 */
	public Path getConfDir();
}
