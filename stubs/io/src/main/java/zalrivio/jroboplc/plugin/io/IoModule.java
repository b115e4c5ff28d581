package zalrivio.jroboplc.plugin.io;

import java.util.List;

import zalrivio.jroboplc.core.AbstractModule;
import zalrivio.jroboplc.core.api.Plugin;

/**
 * Stand-in for the plant's I/O hardware: an INT tag per entry of conf tags, holding the value of
 * that I/O point; reload creates the tags anew
 */
public class IoModule extends AbstractModule {

	private List<Object> points;

	public IoModule(Plugin plugin, String name) {
		super(plugin, name);
	}

	@Override
	public boolean loadModule(Object conf) {
		points = env.getConfiguration().toList(env.getConfiguration().get(conf, "tags"));
		points.forEach(p -> tagtable.createInt(p.toString(), 0));
		return true;
	}

	@Override public boolean prepareModule() { return true; }
	@Override public boolean executeModule() { return true; }
	@Override public boolean closedownModule() { return true; }

	@Override
	public String getInfo() {
		return "tags=" + tagtable.getSize();
	}

	@Override
	protected boolean reload() {
		tagtable.release();
		points.forEach(p -> tagtable.createInt(p.toString(), 0));
		return true;
	}
}
