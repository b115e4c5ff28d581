/*
 * Reads the main YAML file once into a map and answers typed lookups on any map node of it, with
 * defaults for missing or unparsable values.
 */
package zalrivio.jroboplc.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import zalrivio.jroboplc.core.api.Configuration;

/**
 * Main configuration read from a YAML file
 */
public class ConfigurationYaml implements Configuration {
	private final Map<?, ?> root;
	private final Path confDir;

	public ConfigurationYaml(Path path) throws IOException {
		try (Reader r = Files.newBufferedReader(path)) {
			Map<?, ?> data = new Yaml().load(r);
			// SnakeYAML returns null for an empty file, which becomes an empty map.
			root = data == null ? new LinkedHashMap<>() : data;
		}
		// Absolute parent, so relative paths in the configuration resolve against its own folder
		// and not the working directory.
		confDir = path.toAbsolutePath().getParent();
	}

	public Map<?, ?> getRoot() {
		return root;
	}

	@Override
	public Object get(Object conf, String key) {
		// An entry that is not a map (null, list or scalar) gives null, so the typed getters fall
		// back to their default.
		return conf instanceof Map ? ((Map<?, ?>) conf).get(key) : null;
	}

	@Override
	public String get(Object conf, String key, String def) {
		Object value = get(conf, key);
		return value == null ? def : value.toString();
	}

	@Override
	public boolean get(Object conf, String key, boolean def) {
		Object value = get(conf, key);
		// A present value other than "true" (case ignored) gives false, not the default; for
		// example 1 gives false.
		return value == null ? def : Boolean.parseBoolean(value.toString());
	}

	@Override
	public int get(Object conf, String key, int def) {
		Object value = get(conf, key);
		try {
			// The value is trimmed, so " 42 " gives 42; "4.5" throws NumberFormatException and
			// gives the default.
			return value == null ? def : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public List<Object> toList(Object value) {
		List<Object> list = new ArrayList<>();
		// List elements are copied into a new list; any other value is wrapped as a list of one.
		if (value instanceof List)
			list.addAll((List<?>) value);
		else if (value != null)
			list.add(value);
		return list;
	}

	@Override
	public Path getConfDir() {
		return confDir;
	}
}
