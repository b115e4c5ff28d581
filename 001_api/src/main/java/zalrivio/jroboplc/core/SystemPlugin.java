/*
 * Registers the engine's console commands, each a name plus a function of the console and the
 * target module, and creates system modules. Engine.executeLine finds commands by name and lets
 * them apply to any module.
 */
package zalrivio.jroboplc.core;

import java.util.function.BiFunction;
import java.util.stream.Collectors;

import zalrivio.jroboplc.core.api.Console;
import zalrivio.jroboplc.core.api.Module;

/**
 * Plugin of the system module, holding the engine's console commands
 */
public class SystemPlugin extends AbstractPlugin {

	/**
	 * The argument text after the module name is ignored by these commands.
	 */
	private static class Cmd extends AbstractCommand {
		private final String name, usage, description;
		private final BiFunction<Console, Module, String> action;

		Cmd(String name, String usage, String description, BiFunction<Console, Module, String> action) {
			this.name = name;
			this.usage = usage;
			this.description = description;
			this.action = action;
		}

		@Override public String getName() { return name; }
		@Override public String getUsage() { return usage; }
		@Override public String getDescription() { return description; }

		@Override
		public String execute(Console console, Module module, String args) {
			return action.apply(console, module);
		}
	}

	public SystemPlugin(Engine engine) {
		// Lists commands of all plugins, system first; usage appears only when not empty, for
		// example "check <module> - checks a module".
		commands.add(new Cmd("help", "", "lists the commands", (c, m) -> engine.getAllPlugins().stream()
				.flatMap(p -> p.getCommands().stream())
				.map(cmd -> cmd.getName() + (cmd.getUsage().isEmpty() ? "" : " " + cmd.getUsage()) + " - " + cmd.getDescription())
				.collect(Collectors.joining("\n"))));
		// Each line shows module name, plugin name, a suspended mark when set, and the module's
		// info.
		commands.add(new Cmd("list", "", "lists the modules with their info", (c, m) -> engine.getModuleManager().getModules().stream()
				.map(mod -> mod.getName() + " [" + mod.getPlugin().getPluginName() + "]"
						+ (mod.isSuspended() ? " suspended" : "") + ": " + mod.getInfo())
				.collect(Collectors.joining("\n"))));
		commands.add(new Cmd("check", "<module>", "checks a module", (c, m) -> {
			String res = m.check();
			// A null or empty result becomes "<name>: no errors".
			return res == null || res.isEmpty() ? m.getName() + ": no errors" : res;
		}));
		commands.add(new Cmd("reload", "<module>", "reloads a module", (c, m) -> {
			// The reload only runs in the module's next execute; its result is printed then.
			// Returning "" prints nothing now.
			m.requestReload(res -> c.print("Reload " + m.getName() + (res ? ": done\n" : ": failed\n")));
			return "";
		}));
		commands.add(new Cmd("exit", "", "stops the engine", (c, m) -> {
			// The loop stops at its next check, so "Exit" is printed first.
			engine.stop();
			return "Exit";
		}));
	}

	@Override
	public String getPluginName() {
		return "system";
	}

	@Override
	public String getPluginDescription() {
		return "engine console";
	}

	@Override
	public Class<?> getModuleClass() {
		return SystemModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		Module m = new SystemModule(this, name);
		// The module is also kept in the plugin's own set.
		modules.add(m);
		return m;
	}
}
