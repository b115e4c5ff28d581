/*
 * Holds per-module key/value text maps in sorted order and moves them to and from a YAML file;
 * loading turns every key and value into text, and saving writes the whole map in block style.
 */
package zalrivio.jroboplc.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Module states: module name -> (key -> value), read and written as YAML
 */
public class State {
	/**
	 * TreeMap, so modules are written sorted by name.
	 */
	private final Map<String, Map<String, String>> states = new TreeMap<>();

	public Map<String, String> get(String module) {
		return states.get(module);
	}

	public void put(String module, Map<String, String> state) {
		// Copied into a sorted map, so later changes to the caller's map do not reach this state.
		states.put(module, new TreeMap<>(state));
	}

	@SuppressWarnings("unchecked")
	public static State load(Path path) throws IOException {
		State state = new State();
		// No file gives an empty state, not an error.
		if (Files.exists(path))
			try (Reader r = Files.newBufferedReader(path)) {
				Map<String, Map<Object, Object>> data = new Yaml().load(r);
				if (data != null)
					data.forEach((module, m) -> {
						Map<String, String> s = new TreeMap<>();
						// A module entry without keys is kept as an empty map.
						if (m != null)
							m.forEach((k, v) -> s.put(k.toString(), String.valueOf(v)));
						state.states.put(module, s);
					});
			}
		return state;
	}

	public void save(Path path) throws IOException {
		DumperOptions opt = new DumperOptions();
		opt.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// The whole file is overwritten with the current states.
		try (Writer w = Files.newBufferedWriter(path)) {
			new Yaml(opt).dump(states, w);
		}
	}
}
