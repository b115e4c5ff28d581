/*
 * Tests the dbarc module, which archives io tag values into an H2 database. Each test writes an
 * engine config with a database, an io module with tags 1 and x.y, and the archive module. It then
 * drives cycles by calling execute directly and checks the arclist, taglist and arc<arcid> tables
 * with plain queries.
 */
package zalrivio.jroboplc.plugin.dbarc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.TestEngine;
import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;

class DbarcTest {
	@TempDir
	Path dir;
	TestEngine te;

	/**
	 * One archive 'a' with period 10 and a ring of 3 records over three tags; io.9 names no tag of
	 * io, so it stays unlinked.
	 */
	private static final String INI = "[Archives]\nTagPath=\nCount=1\nArc0=a\n\n[a]\nDescription=A\nPeriod=10\nSize=3\nTagCount=3\n"
			+ "Tag0=io.1;one\nTag1=x.y;two\nTag2=io.9;three\n";

	private Module start(String arc) throws Exception {
		// Using the temp folder name as the database name gives each test its own in-memory
		// database.
		te = new TestEngine(dir, "period: 10\nmodules:\n  db: {plugin: database, url: \"jdbc:h2:mem:" + dir.getFileName() + "\"}\n"
				+ "  io: {plugin: io, tags: [1, x.y]}\n  arc: {plugin: dbarc, " + arc + "}\n");
		assertTrue(te.engine.start());
		return module("arc");
	}

	@AfterEach
	void close() throws Exception {
		te.close();
	}

	private Module module(String name) {
		return EnvironmentInst.get().getModuleManager().getModule(name);
	}

	private List<String> query(String sql) throws Exception {
		List<String> res = new ArrayList<>();
		try (Statement st = ((Database) module("db")).getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next())
				res.add(rs.getString(1));
		}
		return res;
	}

	@Test
	void withoutArchives() throws Exception {
		Module arc = start("tagsources: [io]");
		assertFalse(arc.isSuspended());
		// connected stays false until the first execute.
		assertFalse(arc.getTagTable().get("connected").getBool());
		arc.execute();
		assertTrue(arc.getTagTable().get("connected").getBool());
		assertEquals("connected", arc.getInfo());
		// Without an ini file, only the two catalog tables are created.
		assertEquals(List.of("ARCLIST", "TAGLIST"), query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC' ORDER BY 1"));
		te.close();
		// An unknown database module, a module that is not a database, and an unknown tag source
		// each leave the module suspended.
		assertTrue(start("database: none").isSuspended());
		te.close();
		assertTrue(start("database: io").isSuspended());
		te.close();
		assertTrue(start("tagsources: [io, none]").isSuspended());
	}

	@Test
	void archivesWriteARing() throws Exception {
		Files.writeString(dir.resolve("a.ini"), INI);
		Module arc = start("svrname: s, tagsources: [io], ini: a.ini");
		// Five writes into a ring of 3 go to records 0,1,2,0,1, so record 0 holds 4, record 1
		// holds 5, record 2 holds 3, and cur is 2.
		for (int i = 1; i <= 5; i++) {
			module("io").getTagTable().get("1").setInt(i);
			arc.execute();
		}
		assertEquals(List.of("1 s a A 10 3"), query("SELECT arcid || ' ' || svrname || ' ' || arcname || ' ' || descr || ' ' || period || ' ' || arcsize FROM arclist"));
		assertEquals(List.of("1 io.1 one", "2 x.y two", "3 io.9 three"), query("SELECT tagid || ' ' || tagname || ' ' || descr FROM taglist ORDER BY tagid"));
		// x.y is written as 0, and the unlinked io.9 column is never filled, so it stays NULL.
		assertEquals(List.of("0 4 0 TRUE", "1 5 0 TRUE", "2 3 0 TRUE"), query("SELECT recno || ' ' || t1 || ' ' || t2 || ' ' || (t3 IS NULL) FROM arc1 ORDER BY recno"));
		assertEquals("  9\r\n", arc.check());
		assertEquals("connected\r\na: ROBO per=10 size=3 cur=2 tags=3/\033[31m1 nolink\033[0m", arc.getInfo());
		assertTrue(te.run().command("list", "arc [dbarc]").contains("arc [dbarc]: connected\r\na: ROBO per=10 size=3 cur="));
	}

	@Test
	void reloadsRelinkAndUpdateTaglist() throws Exception {
		Files.writeString(dir.resolve("a.ini"), INI);
		Module arc = start("tagsources: [io], singleTransaction: false, ini: a.ini");
		arc.execute();
		arc.execute();
		Module io = module("io");
		// After io reloads its tags, the archive still reads io.1: the third write goes to recno 2
		// and holds 42.
		io.requestReload(res -> {});
		io.execute();
		io.getTagTable().get("1").setInt(42);
		arc.execute();
		assertEquals(List.of("42"), query("SELECT t1 FROM arc1 WHERE recno = 2"));

		// The new ini keeps only Tag0 as '1;uno' with TagPath io, which gives the same name io.1
		// with a new description.
		Files.writeString(dir.resolve("a.ini"), INI.replace("TagPath=", "TagPath=io").replace("TagCount=3", "TagCount=1").replace("io.1;one", "1;uno"));
		arc.requestReload(res -> assertTrue(res));
		arc.execute();
		assertTrue(arc.getTagTable().get("connected").getBool());
		assertEquals(List.of("1 io.1 uno"), query("SELECT tagid || ' ' || tagname || ' ' || descr FROM taglist"));
		// After reload the write goes to recno 0, the one after the newest row 2, while rows 1 and
		// 2 keep their values; tags 2 and 3 are gone from taglist.
		assertEquals(List.of("0 42", "1 0", "2 42"), query("SELECT recno || ' ' || t1 FROM arc1 ORDER BY recno"));
		assertEquals("", arc.check());
	}
}
