package zalrivio.jroboplc.core.api;

import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Global RoboPLC module manager
 */
public interface ModuleManager {
	/**
	 * Load all plugins specified by user and found in plugin directory
	 * Warning: existing classloader would be replaced
	 * @param path Plugin path with wildcards
	 * @return true on success
	 */
	public boolean loadPlugins(String path);
	/**
	 * @return List of the plugins loaded from JARs
	 */
	public List<Plugin> getPlugins();
	/**
	 * Scan all loaded plugins and initialize any module found there
	 * A system module will also be created
	 * @return true on success
	 */
	public boolean loadModules();
	/**
	 * Get all active modules
	 * @return set of active modules
	 */
	public Set<Module> getModules();
	/**
	 * Get module by name
	 * @param name Module name
	 * @return Found module instance, or null
	 */
	public Module getModule(String name);
	/**
	 * Search all loaded modules for a tag with given name
	 * @param name Tag name, optionally with qualifier (module.tagname)
	 * @return found tag object, or null
	 */
	public Tag searchTag(String name);
	/**
	 * Append new module on-fly
	 * @param name Module name
	 * @param className Module class name
	 * @return true on success
	 */
	public boolean appendModule(String name, String className);
	/**
	 * Remove an existing module
	 * Module state would be automatically saved
	 * @param name Module name
	 * @return true on success
	 */
	public boolean removeModule(String name);
	/**
	 * Save states of loaded modules
	 * @param modules Set of modules to save to
	 * @param path Path to save to
	 * @return true on success, false if the state cannot be saved
	 */
	public boolean saveState(Set<Module> modules, Path path);
	/**
	 * Load modules starting state
	 * @param modules Set of modules to load to
	 * @param path Path to read from
	 * @return true on success, false if the state cannot be loaded
	 */
	public boolean loadState(Set<Module> modules, Path path);
	/**
	 * @return Current plugin directory
	 */
	public String getPluginDir();
	/**
	 * @return Classloader designed to load all plugins
	 */
	public URLClassLoader getClassLoader();
}
