/*
 * Registers the roboplant plugin. It builds each RoboplantModule through AbstractPlugin's load
 * with its configuration, and owns the single ConnectManager that all its modules share for
 * finding their I/O points.
 */
package zalrivio.jroboplc.plugin.roboplant;

import zalrivio.jroboplc.core.AbstractPlugin;
import zalrivio.jroboplc.core.api.Module;

public class RoboplantPlugin extends AbstractPlugin {

	private final ConnectManager connectManager = new ConnectManager();

	public ConnectManager getConnectManager() {
		return connectManager;
	}

	@Override
	public String getPluginName() {
		return "roboplant";
	}

	@Override
	public String getPluginDescription() {
		return "PLC logic devices from a project file";
	}

	@Override
	public Class<?> getModuleClass() {
		return RoboplantModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		return load(new RoboplantModule(this, name), conf);
	}
}
