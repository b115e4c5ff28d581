/*
 * Archives tag values into a database through a list of ArcvalRobo archives that are built from an
 * optional ini file. loadModule reads the configuration and archives, and prepareModule then
 * resolves the database module, loads its script and finds the tag source modules, so it must run
 * before executeModule. On each cycle executeModule first tries to initialize the archives once
 * the database reports a connection. After that it opens one Statement, exposes it through
 * getStatement while every archive executes, and then commits or rolls back. The connected and
 * errorOnInit flags are shared by these steps and are reset by prepareModule and reload.
 */
package zalrivio.jroboplc.plugin.dbarc;

import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.AbstractModule;
import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Plugin;
import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.plugin.arcsvr.ArcvalHolder;
import zalrivio.jroboplc.plugin.arcsvr.ArcvalRobo;
import zalrivio.utils.IniFile;

public class DbarcModule extends AbstractModule implements ArcvalHolder {

	private final Logger logger = LoggerFactory.getLogger(DbarcModule.class);

	private String databaseModuleName;
	private String svrname;
	private String schema;
	private List<String> tagSrcNames = null;
	private String ini;
	private List<ArcvalRobo> archives = new LinkedList<>();

	private Database database;

	private List<Module> tagSrcModules = new LinkedList<Module>();
	/**
	 * Non-null only while executeModule runs the archives; it is cleared right after the Statement
	 * is closed.
	 */
	private Statement statement;
    private boolean singleTransaction;

    /**
     * True once init succeeds; the connected tag mirrors it.
     */
    private boolean connected;
	private Tag tagConnected;

	private boolean errorOnInit = false;

	public DbarcModule(Plugin plugin, String name) {
		super(plugin, name);
	}

	public String getDatabaseModuleName() {
		return databaseModuleName;
	}

	public String getSvrname() {
		return svrname;
	}

	public List<String> getTagSrcNames() {
		return tagSrcNames;
	}

	public boolean isSingleTransaction() {
		return singleTransaction;
	}

	public Statement getStatement() {
		return statement;
	}

	public List<Module> getTagSrcModules() {
		return tagSrcModules;
	}

	public Database getDatabase() {
		return database;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * Depends on database, which is null until prepareModule succeeds.
	 */
	public String makeTableName(String table) {
        return database.makeSchemaObjectName(schema, table);
	}

	@Override
	public final boolean loadModule(Object conf) {

		Configuration cm = env.getConfiguration();

	    databaseModuleName = cm.get(conf, "database", "db");
	    svrname = cm.get(conf, "svrname", "");
	    schema = cm.get(conf, "schema", "");
	    // When true, executeModule commits once after all archives run in a cycle; when false, it
	    // never calls commit.
	    singleTransaction = cm.get(conf, "singleTransaction", true);

	    // Список источников тегов
        tagSrcNames = cm.toList(cm.get(conf, "tagsources")).stream().map(Object::toString).collect(Collectors.toList());

		tagConnected = tagtable.createBool("connected", false);
		ini = cm.get(conf, "ini", "");
		// An empty ini path yields no archives and still succeeds.
		return loadArchives();
	}

	/**
	 * Archives from the ini file: [Archives] TagPath, Count, Arc0..., each a section of its own
	 */
	private boolean loadArchives() {
		archives.clear();
		if (ini.isEmpty())
			return true;
		try {
			// The ini path is taken relative to the configuration directory.
			IniFile inifile = new IniFile(env.getConfiguration().getConfDir().resolve(ini));
			String tagpath = inifile.getString("Archives", "TagPath", "");
			// With Count=2, keys Arc0 and Arc1 are read, and each value names a section that is
			// loaded with the shared TagPath; if Count is missing, no archives are created.
			int count = inifile.getInt("Archives", "Count", 0);
			for (int i = 0; i < count; ++i) {
				String arcname = inifile.getString("Archives", "Arc" + i, "");
				ArcvalRobo arc = new ArcvalRobo(this, arcname);
				arc.load(inifile, arcname, tagpath);
				archives.add(arc);
			}
			return true;
		} catch (Exception e) {
			// Any failure here fails the load, and archives keeps those added before the failure.
			env.printError(logger, e, name, ini);
			return false;
		}
	}

	@Override
	public final boolean prepareModule() {

		// Поиск сервиса соединения с БД
		Module module = env.getModuleManager().getModule(databaseModuleName);
		if (module == null) {
			env.printError(logger, name, "Not found a database module:", databaseModuleName);
			return false;
		}
		if (!(module instanceof Database)) {
			env.printError(logger, name, "Not a database:", databaseModuleName);
			return false;
		}
		database = (Database)module;

		// Сценарий БД
		String filename = "dbscr/dbscr.dbarc.yml";
		if (database.loadScriptFromResource(DbarcPlugin.class, filename) == null) {
			return false;
		}

		// Поиск источников тегов
		tagSrcModules.clear();
		if (tagSrcNames != null) {
			for (String tsname : tagSrcNames) {
				Module tsmod;
				// The first missing source aborts preparation, and any modules found before it
				// stay in tagSrcModules.
				if ((tsmod = env.getModuleManager().getModule(tsname)) != null) {
					tagSrcModules.add(tsmod);
				} else {
					env.printError(logger, name, "Not found tag source module:", tsname);
					return false;
				}
			}
		}

		// Clearing both flags lets the next executeModule call retry init.
		connected = false;
		errorOnInit = false;
		tagConnected.setBool(connected);
		return true;
	}

	/**
	 * Инициализация.
	 */
	private boolean init() {

		boolean result = true;

		// Устройства
		result &= initDevices();

		// Stays true after any failed step until prepareModule or reload clears it.
		errorOnInit = !result;
		return result;
	}

	private boolean initDevices() {
		boolean result = true;
		for (ArcvalRobo arc : archives) {
			arc.link();
			// The &= operator does not short-circuit, so every archive is linked and initialized
			// even after one fails.
			result &= arc.init();
		}

		return result;
	}

	public boolean closedownModule() {
		if (!enable)
			return true;
		return true;
	}

	public boolean executeModule() {

		// While not connected, each cycle only tries init once the database is connected and
		// succeeds.
		if (!connected && !errorOnInit && database.isConnected())
			tagConnected.setBool(connected = init());
		if (!connected)
			return true;

		Connection con = database.getConnection();
		try {
			// try-with-resources closes this Statement at the end of every cycle.
			try (Statement st = con.createStatement()) {
				statement = st;
				for (ArcvalRobo arc : archives) {
					arc.link();
					arc.execute();
				}
			}

			if (singleTransaction)
				database.commit();

		} catch (Exception e) {
			env.printError(logger, e, name);
			database.rollback();
		}

		statement = null;
		return true;
	}

	public String getInfo() {

		if (!enable)
		    return "disabled";

		StringBuilder sb = new StringBuilder(connected ? "connected" : "not connected");
		archives.forEach(arc -> sb.append(arc.getInfo()));
		return sb.toString();
    }

	@Override
	public String check() {
		// Joins each archive's getNolinks text, so the result is empty when every archive returns
		// an empty string.
		return archives.stream().map(ArcvalRobo::getNolinks).collect(Collectors.joining());
	}

	@Override
	protected boolean reload() {
		// Archives are rebuilt, and the flags are cleared so that init runs again on the next
		// cycle.
		boolean res = loadArchives();
		connected = false;
		errorOnInit = false;
		tagConnected.setBool(connected);
		return res;
	}

}
