/*
 * Loads plugin classes from JARs matched by a glob and creates named modules from the
 * configuration's modules map, each through the plugin whose name matches its entry. It keeps them
 * in insertion order with the system module first. Tag lookup, adding and removing modules at run
 * time, and saving and loading state all work through that one name-to-module map. loadPlugins
 * must run before loadModules, since modules are only created from plugins already loaded.
 */
package zalrivio.jroboplc.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.Environment;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.ModuleManager;
import zalrivio.jroboplc.core.api.Plugin;
import zalrivio.jroboplc.core.api.Tag;

public class ModuleManagerImpl implements ModuleManager {
	private final Logger logger = LoggerFactory.getLogger(ModuleManagerImpl.class);

	private final Environment env;
	private final ConfigurationYaml conf;
	private final Plugin systemPlugin;
	private final Path statePath;
	private final List<Plugin> plugins = new ArrayList<>();
	private final Map<String, Module> modules = new LinkedHashMap<>();
	/**
	 * Empty until loadPlugins runs.
	 */
	private String pluginDir = "";
	/**
	 * Created by loadPlugins; null before then.
	 */
	private URLClassLoader classLoader;

	public ModuleManagerImpl(Environment env, ConfigurationYaml conf, Plugin systemPlugin, Path statePath) {
		this.env = env;
		this.conf = conf;
		this.systemPlugin = systemPlugin;
		this.statePath = statePath;
	}

	@Override
	public boolean loadPlugins(String path) {
		List<URL> jars = new ArrayList<>();
		Path glob = conf.getConfDir().resolve(path).normalize();
		Path dir = glob.getParent();
		pluginDir = dir.toString();
		// A missing folder is not an error; the loader gets no JARs, and plugins on the parent
		// class path can still be found.
		if (Files.isDirectory(dir))
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, glob.getFileName().toString())) {
				for (Path jar : ds)
					jars.add(jar.toUri().toURL());
			} catch (IOException e) {
				env.printError(logger, e, "Plugins:", path);
				return false;
			}
		// This class's loader is the parent, so plugin JARs share the core API classes.
		classLoader = new URLClassLoader(jars.toArray(new URL[0]), getClass().getClassLoader());
		// Cleared so that a repeated call does not list plugins twice.
		plugins.clear();
		// ServiceLoader finds Plugin implementations declared under META-INF/services in the JARs
		// or the parent class path.
		for (Plugin plugin : ServiceLoader.load(Plugin.class, classLoader)) {
			plugin.initialize();
			plugins.add(plugin);
		}
		return true;
	}

	@Override
	public List<Plugin> getPlugins() {
		return plugins;
	}

	@Override
	public boolean loadModules() {
		boolean res = true;
		// The map is rebuilt, and system is put first so it comes first in getModules.
		modules.clear();
		// Fixed name "system", which executeLine uses when no module is given.
		modules.put("system", systemPlugin.createModule("system", null));
		Object mconf = conf.get(conf.getRoot(), "modules");
		// A missing or non-map modules section leaves only the system module.
		if (mconf instanceof Map)
			for (Map.Entry<?, ?> ent : ((Map<?, ?>) mconf).entrySet())
				res &= createModule(ent.getKey().toString(), ent.getValue()) != null;
		return res;
	}

	private Module createModule(String name, Object mconf) {
		String pluginName = conf.get(mconf, "plugin", "");
		// The first plugin with that name wins; the system plugin is not in this list, so
		// configuration entries cannot create system modules.
		Plugin plugin = plugins.stream().filter(p -> p.getPluginName().equals(pluginName)).findFirst().orElse(null);
		Module module = plugin == null ? null : plugin.createModule(name, mconf);
		if (module == null)
			env.printError(logger, name, "Module not created, plugin:", pluginName);
		else
			modules.put(name, module);
		return module;
	}

	@Override
	public Set<Module> getModules() {
		// A copy, so callers can loop over it while modules are added or removed.
		return new LinkedHashSet<>(modules.values());
	}

	@Override
	public Module getModule(String name) {
		return modules.get(name);
	}

	@Override
	public Tag searchTag(String name) {
		// For "module.tag" the named module's table is tried first; if that finds nothing, or the
		// name has no dot or starts with one, every module is searched for the full name and the
		// first match in order wins.
		int dot = name.indexOf('.');
		Module module = dot > 0 ? modules.get(name.substring(0, dot)) : null;
		// Only the text after the first dot is used, so "a.b.c" looks up "b.c" in module a.
		Tag tag = module == null ? null : module.getTagTable().get(name.substring(dot + 1));
		for (Module m : modules.values()) {
			if (tag != null)
				break;
			tag = m.getTagTable().get(name);
		}
		return tag;
	}

	@Override
	public boolean appendModule(String name, String className) {
		Object mods = conf.get(conf.getRoot(), "modules");
		// The module's configuration section if there is one, otherwise an empty map is used.
		Object mconf = conf.get(mods, name);
		for (Plugin plugin : plugins)
			if (plugin.getModuleClass().getName().equals(className)) {
				Module module = plugin.createModule(name, mconf == null ? new LinkedHashMap<>() : mconf);
				// The module is prepared here but no saved state is loaded into it.
				if (module == null || !module.prepare())
					return false;
				// put replaces any module already under that name.
				modules.put(name, module);
				return true;
			}
		return false;
	}

	@Override
	public boolean removeModule(String name) {
		Module module = modules.get(name);
		if (module == null)
			return false;
		// State is saved before closedown and release, while the tags still exist; release then
		// marks them Deleted.
		saveState(Set.of(module), statePath);
		module.closedown();
		module.release();
		modules.remove(name);
		return true;
	}

	@Override
	public boolean saveState(Set<Module> modules, Path path) {
		try {
			// The existing file is read first, so entries of other modules are kept and only the
			// given modules' entries are replaced.
			State state = State.load(path);
			modules.forEach(m -> m.saveState(state));
			state.save(path);
			return true;
		} catch (Exception e) {
			env.printError(logger, e, "State not saved:", path.toString());
			return false;
		}
	}

	@Override
	public boolean loadState(Set<Module> modules, Path path) {
		try {
			// A missing file gives an empty state, so the modules are left unchanged.
			State state = State.load(path);
			modules.forEach(m -> m.loadState(state));
			return true;
		} catch (Exception e) {
			env.printError(logger, e, "State not loaded:", path.toString());
			return false;
		}
	}

	@Override
	public String getPluginDir() {
		return pluginDir;
	}

	@Override
	public URLClassLoader getClassLoader() {
		return classLoader;
	}
}
