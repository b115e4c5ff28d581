package zalrivio.jroboplc.core.api;

import java.util.List;

/**
 * Plugin found in a JAR; it creates modules from their configuration
 */
public interface Plugin {
	public void initialize();
	public String getPluginName();
	public String getPluginDescription();
	public Class<?> getModuleClass();
	/**
	 * @return new module, or null if its configuration could not be loaded
	 */
	public Module createModule(String name, Object conf);
	public List<Command> getCommands();
}
