package zalrivio.jroboplc.core.api;

/**
 * Named value of one of five types; each getter and setter converts to the tag's own type
 * (a bool is 0/1, a text is parsed or printed)
 */
public interface Tag {
	public enum Type {BOOL, INT, LONG, DOUBLE, STRING}

	public enum Status {Good, Deleted}

	public String getName();
	public Type getType();
	public Status getStatus();
	public String getDescr();

	public boolean getBool();
	public void setBool(boolean value);
	public int getInt();
	public void setInt(int value);
	public long getLong();
	public void setLong(long value);
	public double getDouble();
	public void setDouble(double value);
	public String getString();
	public void setString(String value);

	/**
	 * Set the other tag from this tag's value, converted to the other tag's type
	 */
	public void copyValueTo(Tag tag);
}
