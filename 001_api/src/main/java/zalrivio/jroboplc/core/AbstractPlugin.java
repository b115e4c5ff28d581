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

	@Override
	public List<Command> getCommands() {
		return commands;
	}
}
