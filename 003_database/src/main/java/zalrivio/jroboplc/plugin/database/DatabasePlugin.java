/*
 * Plugin named database whose modules are DatabaseModule connections; it also makes JDBC drivers
 * from its jars usable and adds the sql console command.
 */
package zalrivio.jroboplc.plugin.database;

import java.sql.Driver;
import java.util.ServiceLoader;

import zalrivio.jroboplc.core.AbstractPlugin;
import zalrivio.jroboplc.core.api.Module;

public class DatabasePlugin extends AbstractPlugin {

	@Override
	public void initialize() {
		super.initialize();
		// DriverManager does not search the plugin class loader: loading the drivers found there
		// registers them
		ServiceLoader.load(Driver.class, getClass().getClassLoader()).forEach(d -> {});
		// CmdSql adds the console command sql <module> <statement>.
		commands.add(new CmdSql());
	}

	@Override
	public String getPluginName() {
		return "database";
	}

	@Override
	public String getPluginDescription() {
		return "database connection";
	}

	@Override
	public Class<?> getModuleClass() {
		return DatabaseModule.class;
	}

	@Override
	public Module createModule(String name, Object conf) {
		return load(new DatabaseModule(this, name), conf);
	}
}
