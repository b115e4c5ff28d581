package zalrivio.jroboplc.core.tags;

/**
 * Tag of a far side: its own value is the one read from there (setReadVal...), the ordinary
 * setters keep the value to write there (getWriteVal...)
 */
public class TagRW extends TagPlain {
	private volatile TagPlain writeVal;

	public TagRW(String name, Type type, String descr) {
		super(name, type, descr);
		writeVal = new TagPlain(name, type, descr);
	}

	@Override
	protected void set(Object v) {
		writeVal.set(v);
	}

	public void setReadValInt(int value) { super.set(value); }
	public void setReadValLong(long value) { super.set(value); }
	public void setReadValDouble(double value) { super.set(value); }
	public void setReadValString(String value) { super.set(value); }

	public boolean getWriteValBool() { return writeVal.getBool(); }
	public int getWriteValInt() { return writeVal.getInt(); }
	public long getWriteValLong() { return writeVal.getLong(); }
	public double getWriteValDouble() { return writeVal.getDouble(); }
	public String getWriteValString() { return writeVal.getString(); }
}
