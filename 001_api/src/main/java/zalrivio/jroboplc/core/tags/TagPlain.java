/*
 * Keeps one typed value and converts on every read and write: setters pass their value through
 * convert into the tag's own type, and getters turn the stored value back through toNumber or
 * toText. Text is parsed as a double when it has a dot or an exponent letter, otherwise as a long,
 * and on failure as a boolean giving 1 or 0. Status and value are volatile, so a write on one
 * thread is seen by readers on others without locking.
 */
package zalrivio.jroboplc.core.tags;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Tag of any of the five types; the value is kept in the tag's own type
 */
public class TagPlain implements Tag {
	private final String name;
	private final Type type;
	private final String descr;
	/**
	 * Good from creation until the owning table is released.
	 */
	private volatile Status status = Status.Good;
	private volatile Object value;

	public TagPlain(String name, Type type, String descr) {
		this.name = name;
		this.type = type;
		this.descr = descr;
		// Starts at zero in its own type: false, 0, 0L, 0.0 or "0".
		value = convert(0);
	}

	/**
	 * @return value as Boolean, Integer, Long, Double or String by the tag's type
	 */
	protected Object convert(Object v) {
		switch (type) {
			// Any nonzero value is true, for example 0.2.
			case BOOL: return toNumber(v).doubleValue() != 0;
			// intValue truncates and wraps: 3.9 gives 3, and the long 4294967297 gives 1.
			case INT: return toNumber(v).intValue();
			case LONG: return toNumber(v).longValue();
			case DOUBLE: return toNumber(v).doubleValue();
			default: return toText(v);
		}
	}

	protected static String toText(Object v) {
		// Booleans become "1" or "0", so a STRING tag set to true holds "1".
		return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
	}

	protected static Number toNumber(Object v) {
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		String s = v.toString().trim();
		try {
			// "12" gives 12L and "1e3" gives 1000.0; "0x10", "abc" or a number too large for a
			// long all fail here.
			return s.contains(".") || s.contains("e") || s.contains("E") ? Double.parseDouble(s) : Long.parseLong(s);
		} catch (NumberFormatException e) {
			// Only "true", case ignored, gives 1; any other unparsable text gives 0.
			return Boolean.parseBoolean(s) ? 1 : 0;
		}
	}

	protected void set(Object v) {
		value = convert(v);
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override public String getName() { return name; }
	@Override public Type getType() { return type; }
	@Override public Status getStatus() { return status; }
	@Override public String getDescr() { return descr; }

	/**
	 * For a STRING tag each read parses the text again.
	 */
	@Override public boolean getBool() { return toNumber(value).doubleValue() != 0; }
	@Override public int getInt() { return toNumber(value).intValue(); }
	@Override public long getLong() { return toNumber(value).longValue(); }
	@Override public double getDouble() { return toNumber(value).doubleValue(); }
	@Override public String getString() { return toText(value); }

	@Override public void setBool(boolean value) { set(value); }
	@Override public void setInt(int value) { set(value); }
	@Override public void setLong(long value) { set(value); }
	@Override public void setDouble(double value) { set(value); }
	@Override public void setString(String value) { set(value); }

	@Override
	public void copyValueTo(Tag tag) {
		// The value is passed in this tag's type and the target converts it: a DOUBLE 2.7 copied
		// into an INT tag becomes 2.
		switch (type) {
			case BOOL: tag.setBool(getBool()); break;
			case INT: tag.setInt(getInt()); break;
			case LONG: tag.setLong(getLong()); break;
			case DOUBLE: tag.setDouble(getDouble()); break;
			default: tag.setString(getString());
		}
	}
}
