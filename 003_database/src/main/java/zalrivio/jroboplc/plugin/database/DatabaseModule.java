/*
 * Module that holds one JDBC connection for other modules. loadModule reads the url, user and
 * password; prepare connects, each cycle reconnects while unconnected, and closedown closes the
 * connection. Auto-commit is off, so users of the connection end their work with commit or
 * rollback. Scripts loaded from resources are stored and run again after every successful connect,
 * including the one a reload makes.
 */
package zalrivio.jroboplc.plugin.database;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

import zalrivio.jroboplc.core.AbstractModule;
import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.Plugin;

public class DatabaseModule extends AbstractModule implements Database {

	private String url;
	private String user;
	private String password;
	/**
	 * Keeps a connect failure that repeats every cycle from printing each time; a successful
	 * connect resets it.
	 */
	private boolean errorShown;
	/**
	 * Each script is a list of SQL texts, run in order and committed together.
	 */
	private final List<List<String>> scripts = new ArrayList<>();

	boolean connected;
	Connection connection;

	public DatabaseModule(Plugin plugin, String name) {
		super(plugin, name);
	}

	@Override
	public boolean loadModule(Object conf) {
		Configuration cm = env.getConfiguration();
		url = cm.get(conf, "url", "");
		user = cm.get(conf, "user", "");
		password = cm.get(conf, "password", "");
		return true;
	}

	@Override
	public boolean prepareModule() {
		connect();
		return true;
	}

	@Override
	public boolean executeModule() {
		// Retries a failed or lost connection on every cycle; failures after the first one print
		// nothing.
		if (!connected)
			connect();
		return true;
	}

	@Override
	public boolean closedownModule() {
		disconnect();
		return true;
	}

	@Override
	public String getInfo() {
		return "url=" + url + (connected ? " connected" : " not connected");
	}

	@Override
	protected boolean reload() {
		// The old connection is closed before the new one is opened; the result tells whether the
		// new connect worked.
		disconnect();
		connect();
		return connected;
	}

	/**
	 * Connect with auto-commit off and run the loaded scripts; a failure is reported once until
	 * a connect succeeds
	 */
	private void connect() {
		try {
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);
			connected = true;
			errorShown = false;
			env.printInfo(logger, name, "Connected:", url);
			// Scripts run only after the flags are set, on the fresh connection; one failing
			// script does not stop the others, because runScript catches its errors.
			scripts.forEach(this::runScript);
		} catch (Exception e) {
			if (!errorShown)
				env.printError(logger, e, name, "Not connected:", url);
			errorShown = true;
		}
	}

	private void disconnect() {
		// The flag is cleared first, so a close that throws still leaves the module marked
		// unconnected and retried by executeModule.
		connected = false;
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			env.printError(logger, e, name);
		}
		connection = null;
	}

	private void runScript(List<String> script) {
		try (Statement st = connection.createStatement()) {
			for (String sql : script)
				st.execute(sql);
			// Reaching commit means every statement ran; any exception prints an error and rolls
			// back instead.
			commit();
		} catch (Exception e) {
			env.printError(logger, e, name, "Script error");
			rollback();
		}
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public boolean commit() {
		try {
			connection.commit();
			return true;
		} catch (Exception e) {
			env.printError(logger, e, name, "Commit error");
			return false;
		}
	}

	@Override
	public boolean rollback() {
		try {
			connection.rollback();
			return true;
		} catch (Exception e) {
			env.printError(logger, e, name, "Rollback error");
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public String makeSchemaObjectName(String schema, String name) {
		// For example, schema "a" and name "t" give "a.t", while an empty schema gives "t" alone.
		return schema.isEmpty() ? name : schema + "." + name;
	}

	@Override
	public Object loadScriptFromResource(Class<?> cls, String filename) {
		try (InputStream is = cls.getResourceAsStream(filename)) {
			if (is == null) {
				env.printError(logger, name, "Script not found:", filename);
				return null;
			}
			// The resource must hold a YAML list; toString turns each item into one SQL text.
			List<?> list = new Yaml().load(is);
			List<String> script = list.stream().map(Object::toString).collect(Collectors.toList());
			scripts.add(script);
			// The script is stored even when unconnected, so the next connect runs it.
			if (connected)
				runScript(script);
			return script;
		} catch (Exception e) {
			env.printError(logger, e, name, "Script error:", filename);
			return null;
		}
	}
}
