package zalrivio.jroboplc.plugin.io;

import zalrivio.jroboplc.core.AbstractPlugin;
import zalrivio.jroboplc.core.api.Module;

/**
 * Stand-in for the plant's I/O hardware, which these machines lack: plugin io, whose modules hold
 * one INT tag per I/O point
 */
public class IoPlugin extends AbstractPlugin {

	@Override
	public String getPluginName() {
		return "io";
	}

	@Override
	public String getPluginDescription() {
		return "I/O hardware stand-in";
	}

	@Override
	public Class<?> getModuleClass() {
		return IoModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		return load(new IoModule(this, name), conf);
	}
}
