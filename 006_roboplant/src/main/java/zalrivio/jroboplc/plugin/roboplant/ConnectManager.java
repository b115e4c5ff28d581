package zalrivio.jroboplc.plugin.roboplant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Tag;

/**
 * Foreign modules (conf connectors) whose tags, named by number, are the I/O points of a module's
 * channels
 */
public class ConnectManager {
	private final Map<RoboplantModule, List<Object>> connectors = new HashMap<>();

	public void loadConnectors(RoboplantModule module, Object conf) {
		Configuration cm = EnvironmentInst.get().getConfiguration();
		connectors.put(module, cm.toList(cm.get(conf, "connectors")));
	}

	/**
	 * @return the tag named addr in the first connector that has one, or null
	 */
	public Tag getPoint(RoboplantModule module, int addr) {
		for (Object name : connectors.getOrDefault(module, List.of())) {
			Module m = EnvironmentInst.get().getModuleManager().getModule(name.toString());
			Tag tag = m == null ? null : m.getTagTable().get(String.valueOf(addr));
			if (tag != null)
				return tag;
		}
		return null;
	}
}
