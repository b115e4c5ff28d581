/*
 * Reads an ini file once into a map from section name to key/value map and answers lookups with
 * defaults. Keys that come before any [section] header go to an unnamed section.
 */
package zalrivio.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Ini file: [section] headers and key=value lines; only whole lines starting with ';' or '#' are
 * comments, so a ';' inside a value stays
 */
public class IniFile {
	private final Map<String, Map<String, String>> sections = new HashMap<>();

	public IniFile(Path path) throws IOException {
		Map<String, String> section = sections.computeIfAbsent("", s -> new HashMap<>());
		for (String line : Files.readAllLines(path)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				continue;
			// Only the first '=' splits the line, so 'Tag0=M.T;descr' keeps 'M.T;descr' as the
			// value. A line with no '=', or one that starts with '=', is dropped.
			int eq = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]"))
				section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), s -> new HashMap<>());
			else if (eq > 0)
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	public String getString(String section, String key, String def) {
		return sections.getOrDefault(section, Map.of()).getOrDefault(key, def);
	}

	public int getInt(String section, String key, int def) {
		try {
			// A missing key yields an empty string, which fails to parse and returns def, just as
			// a non-number like 'x' does.
			return Integer.parseInt(getString(section, key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
