/*
 * Plugin that builds DbarcModule instances and registers only those whose load succeeds.
 */
package zalrivio.jroboplc.plugin.dbarc;

import zalrivio.jroboplc.core.AbstractPlugin;
import zalrivio.jroboplc.core.api.Module;

public class DbarcPlugin extends AbstractPlugin {

	private static final String PLUGIN_NAME = "dbarc";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public String getPluginDescription() {
		return "tag value archiver";
	}

	@Override
	public Class<?> getModuleClass() {
		return DbarcModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		Module m = createDbarcModule(name, conf);
		if (m != null)
			modules.add(m);
		return m;
	}

	public Module createDbarcModule(String name, Object conf) {
		DbarcModule m = new DbarcModule(this, name);
		// When load fails, the module is discarded and null is returned, so createModule does not
		// add it.
		return m.load(conf) ? m : null;
	}

}
