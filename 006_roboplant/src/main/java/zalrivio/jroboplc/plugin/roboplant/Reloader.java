package zalrivio.jroboplc.plugin.roboplant;

import java.util.Map;

import zalrivio.jroboplc.core.api.EnvironmentInst;

/**
 * Reload of a module's project: the old tags are marked Deleted, the devices built anew and the
 * state kept
 */
public class Reloader {
	private final RoboplantModule module;

	public Reloader(RoboplantModule module) {
		this.module = module;
	}

	public boolean reload() {
		Map<String, String> state = module.getState();
		module.getTagTable().release();
		module.getChannelManager().clear();
		if (!module.loadProject(EnvironmentInst.get().getConfiguration().getConfDir().resolve(module.project)) || !module.initDevices())
			return false;
		for (Device dev : module.devicesByOrder)
			if (!dev.prepare())
				return false;
		return module.applyState(state);
	}
}
