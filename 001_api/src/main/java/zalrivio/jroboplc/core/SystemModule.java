/*
 * Built-in module of the engine: every life-cycle hook succeeds and does nothing, and its info
 * reports the cycle period.
 */
package zalrivio.jroboplc.core;

import zalrivio.jroboplc.core.api.Plugin;

/**
 * The engine's own module, where console commands run by default
 */
public class SystemModule extends AbstractModule {

	public SystemModule(Plugin plugin, String name) {
		super(plugin, name);
	}

	@Override public boolean loadModule(Object conf) { return true; }
	@Override public boolean prepareModule() { return true; }
	@Override public boolean executeModule() { return true; }
	@Override public boolean closedownModule() { return true; }
	@Override protected boolean reload() { return true; }

	@Override
	public String getInfo() {
		// For example a period of 100 gives "period=100ms".
		return "period=" + env.getPeriod() + "ms";
	}
}
