/*
 * Tests the database module through a running engine. Each test configures one module, db, with
 * its own url, and checks the replies printed to console commands such as sql, list and reload.
 */
package zalrivio.jroboplc.plugin.database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.TestEngine;
import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.ModuleManager;

class DatabaseTest {
	@TempDir
	Path dir;

	private TestEngine engine(String url) throws Exception {
		// The url is quoted in the YAML, and each test uses a different in-memory database name.
		TestEngine te = new TestEngine(dir, "period: 10\nmodules:\n  db: {plugin: database, url: \"" + url + "\", user: sa}\n");
		assertTrue(te.engine.start());
		return te.run();
	}

	@Test
	void sqlCommand() throws Exception {
		try (TestEngine te = engine("jdbc:h2:mem:sql")) {
			te.command("sql db create table t (id int, name varchar(10))", "Updated records: 0");
			te.command("sql db insert into t values (1, 'abc')", "Updated records: 1");
			te.command("sql db insert into t values (22, null)", "Updated records: 1");
			// Columns are padded to their widest value plus two spaces, null prints as text, and a
			// Total line follows.
			assertEquals("\nID  NAME  \n1   abc   \n22  null  \nTotal: 2\n", te.command("sql db select * from t order by id", "Total"));
			// 101 rows exceed the 100-line limit, so output stops after row 100 with a marker and
			// 101 never appears.
			String out = te.command("sql db select x from system_range(1, 101)", "Output limit");
			assertTrue(out.contains("\n100  \n...Output limit: 100 lines..."));
			assertFalse(out.contains("101"));
			// The failing insert only prints an error; the count that follows shows t still has
			// its 2 rows.
			te.command("sql db insert into nothing values (1)", "");
			assertTrue(te.command("sql db select count(*) from t", "Total: 1").contains("\n2  "));
			assertTrue(te.command("list", "db [database]").contains("url=jdbc:h2:mem:sql connected"));
		}
	}

	@Test
	void notConnected() throws Exception {
		try (TestEngine te = engine("jdbc:none:x")) {
			// A url that no driver accepts leaves the module unconnected, so sql refuses to run.
			te.command("sql db select 1", "Database db is not connected");
			assertTrue(te.command("list", "db [database]").contains("not connected"));
			te.command("sql system select 1", "Command sql is not for module system");
		}
	}

	@Test
	void appendAndRemoveModule() throws Exception {
		try (TestEngine te = engine("jdbc:h2:mem:append")) {
			ModuleManager mm = EnvironmentInst.get().getModuleManager();
			// A module appended by class name gets no config, so its url is empty and it stays
			// unconnected.
			assertTrue(mm.appendModule("db2", DatabaseModule.class.getName()));
			te.command("list", "db2 [database]: url= not connected");
			assertTrue(mm.removeModule("db"));
			assertNull(mm.getModule("db"));
			te.command("sql db select 1", "Unknown module: db");
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void scriptRunsOnLoadAndEveryConnect() throws Exception {
		try (TestEngine te = engine("jdbc:h2:mem:script")) {
			Database db = (Database) EnvironmentInst.get().getModuleManager().getModule("db");
			List<String> script = (List<String>) db.loadScriptFromResource(DatabaseTest.class, "script.yml");
			assertEquals(2, script.size());
			// The query finds one row in s right after the script is loaded and again after
			// reload, because the stored script runs on the new connection.
			te.command("sql db select * from s", "Total: 1");
			te.command("reload db", "Reload db: done");
			te.command("sql db select * from s", "Total: 1");
			assertNull(db.loadScriptFromResource(DatabaseTest.class, "none.yml"));
		}
	}
}
