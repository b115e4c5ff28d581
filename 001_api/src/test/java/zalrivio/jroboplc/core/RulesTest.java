/*
 * Unit tests of YAML configuration reading, tag type conversions, the two-sided TagRW, State save
 * and load, and ini parsing, using files in a temporary folder.
 */
package zalrivio.jroboplc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.core.tags.TagPlain;
import zalrivio.jroboplc.core.tags.TagRW;
import zalrivio.utils.IniFile;

class RulesTest {
	@TempDir
	Path dir;

	@Test
	void configurationDefaultsAndLists() throws Exception {
		Files.writeString(dir.resolve("c.yml"), "m: {s: text, n: 5, b: true, bad: x, l: [1, 2], one: a}\n");
		ConfigurationYaml conf = new ConfigurationYaml(dir.resolve("c.yml"));
		Object m = conf.get(conf.getRoot(), "m");
		assertEquals("text", conf.get(m, "s", "def"));
		assertEquals("def", conf.get(m, "none", "def"));
		assertEquals(5, conf.get(m, "n", 1));
		// A value that is not a number falls back to the default.
		assertEquals(1, conf.get(m, "bad", 1));
		assertTrue(conf.get(m, "b", false));
		assertTrue(conf.get(m, "none", true));
		assertEquals(List.of(1, 2), conf.toList(conf.get(m, "l")));
		// A single value becomes a one-element list, and a missing one becomes an empty list.
		assertEquals(List.of("a"), conf.toList(conf.get(m, "one")));
		assertEquals(List.of(), conf.toList(conf.get(m, "none")));
		assertEquals(dir.toAbsolutePath(), conf.getConfDir());
	}

	@Test
	void tagTypeConversions() {
		TagTable table = new TagTable();
		Tag b = table.createBool("b", false);
		// A bool tag turns a nonzero int into true and reads back as 1 and "1".
		b.setInt(5);
		assertTrue(b.getBool());
		assertEquals(1, b.getInt());
		assertEquals("1", b.getString());
		Tag i = table.createInt("i", 0);
		i.setString("42");
		assertEquals(42L, i.getLong());
		i.setDouble(3.7);
		// 3.7 written to an int tag reads as 3, so the fraction is dropped.
		assertEquals(3, i.getInt());
		i.setString("bad");
		// An unparsable string leaves the int tag at 0.
		assertEquals(0, i.getInt());
		Tag s = table.createString("s", "");
		s.setBool(true);
		assertEquals("1", s.getString());
		s.setString("2.5");
		assertEquals(2.5, s.getDouble());
		Tag d = table.createDouble("d", 1.5);
		d.copyValueTo(i);
		assertEquals(1, i.getInt());
		// Creating an existing name returns the same tag object instead of a new one.
		assertSame(i, table.createInt("i", 9));
		table.release();
		// release marks each tag Deleted and empties the table.
		assertEquals(Tag.Status.Deleted, i.getStatus());
		assertEquals(0, table.getSize());
	}

	@Test
	void tagRWKeepsTwoSides() {
		TagRW tag = new TagRW("t", Tag.Type.INT, "");
		tag.setInt(5);
		// The ordinary setter fills only the write side, so the read value stays 0 until
		// setReadVal... fills it.
		assertEquals(0, tag.getInt());
		assertEquals(5, tag.getWriteValInt());
		tag.setReadValString("7");
		assertEquals(7, tag.getInt());
		assertEquals(5, tag.getWriteValInt());
		assertTrue(tag.getWriteValBool());
		assertEquals("5", tag.getWriteValString());
		TagPlain other = new TagPlain("o", Tag.Type.LONG, "");
		// copyValueTo takes the read side, 7, not the written 5.
		tag.copyValueTo(other);
		assertEquals(7L, other.getLong());
	}

	@Test
	void stateRoundTrip() throws Exception {
		State state = new State();
		state.put("m", Map.of("a", "1", "b", "x y"));
		state.save(dir.resolve("s.yml"));
		State back = State.load(dir.resolve("s.yml"));
		assertEquals(Map.of("a", "1", "b", "x y"), back.get("m"));
		// Loading a missing file gives an empty state, not null.
		assertNull(State.load(dir.resolve("none.yml")).get("m"));
	}

	@Test
	void iniValuesKeepSemicolons() throws Exception {
		// The line '; comment' is skipped, while the ';' inside 'M.T;descr' stays part of the
		// value.
		Files.writeString(dir.resolve("a.ini"), "; comment\n[S]\nTag0=M.T;descr\nCount = 3\nBad=x\n");
		IniFile ini = new IniFile(dir.resolve("a.ini"));
		assertEquals("M.T;descr", ini.getString("S", "Tag0", ""));
		assertEquals(3, ini.getInt("S", "Count", 0));
		assertEquals(2, ini.getInt("S", "Bad", 2));
		assertEquals("d", ini.getString("T", "Tag0", "d"));
	}
}
