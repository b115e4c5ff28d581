package zalrivio.jroboplc.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zalrivio.jroboplc.core.api.Command;
import zalrivio.jroboplc.core.api.Plugin;
import zalrivio.jroboplc.core.api.Module;

public abstract class AbstractPlugin implements Plugin {

	protected Set<Module> modules = new LinkedHashSet<>();
	protected List<Command> commands = new ArrayList<>();

	@Override
	public void initialize() {
	}

	/**
	 * Load the module's configuration and keep the module
	 * @return the module, or null if its configuration cannot be loaded
	 */
	protected Module load(AbstractModule module, Object conf) {
		if (!module.load(conf))
			return null;
		modules.add(module);
		return module;
	}

	@Override
	public List<Command> getCommands() {
		return commands;
	}
}
