/*
 * Per-module map from name to tag, guarded by the table's lock; the typed create helpers make or
 * reuse a tag and then set its value.
 */
package zalrivio.jroboplc.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;
import zalrivio.jroboplc.core.tags.TagPlain;

/**
 * Tags of a module by name, in creation order
 */
public class TagTable {
	/**
	 * LinkedHashMap keeps creation order for values.
	 */
	private final Map<String, TagPlain> tags = new LinkedHashMap<>();

	public synchronized Tag get(String name) {
		return tags.get(name);
	}

	public synchronized int getSize() {
		return tags.size();
	}

	public synchronized Collection<Tag> values() {
		// A copy, so callers can loop without holding the lock.
		return new ArrayList<>(tags.values());
	}

	/**
	 * @return new tag, or the existing one of that name
	 */
	public synchronized Tag create(String name, Tag.Type type, String descr) {
		// An existing tag keeps its type and description even if another type is asked for.
		return tags.computeIfAbsent(name, n -> new TagPlain(n, type, descr));
	}

	/**
	 * Not synchronized: create and set are two separate steps. On an existing STRING tag x,
	 * createInt("x", 5) leaves the text "5".
	 */
	public Tag createBool(String name, boolean value) { return init(create(name, Tag.Type.BOOL, ""), value); }
	public Tag createInt(String name, int value) { return init(create(name, Tag.Type.INT, ""), value); }
	public Tag createLong(String name, long value) { return init(create(name, Tag.Type.LONG, ""), value); }
	public Tag createDouble(String name, double value) { return init(create(name, Tag.Type.DOUBLE, ""), value); }
	public Tag createString(String name, String value) { return init(create(name, Tag.Type.STRING, ""), value); }

	private static Tag init(Tag tag, Object value) {
		// The value goes through text: createBool(true) gives "true"; it contains 'e', so a double
		// parse is tried, fails, and parseBoolean gives 1, so the tag holds true.
		tag.setString(value.toString());
		return tag;
	}

	/**
	 * Mark every tag Deleted and empty the table
	 */
	public synchronized void release() {
		// Marked Deleted before clearing, so holders of a tag can see it has been removed.
		tags.values().forEach(t -> t.setStatus(Tag.Status.Deleted));
		tags.clear();
	}
}
