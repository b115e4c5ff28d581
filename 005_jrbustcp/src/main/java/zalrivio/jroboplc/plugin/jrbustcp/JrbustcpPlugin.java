/*
 * Plugin named jrbustcp whose modules are JrbustcpServerModule TCP servers built from config
 * entries.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import zalrivio.jroboplc.core.AbstractPlugin;
import zalrivio.jroboplc.core.api.Module;

public class JrbustcpPlugin extends AbstractPlugin {

	@Override
	public String getPluginName() {
		return "jrbustcp";
	}

	@Override
	public String getPluginDescription() {
		return "jrbus/tcp server of tag values";
	}

	@Override
	public Class<?> getModuleClass() {
		return JrbustcpServerModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		return load(new JrbustcpServerModule(this, name), conf);
	}
}
