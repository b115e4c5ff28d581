package zalrivio.jroboplc.plugin.roboplant;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Link of a device to an I/O point of a foreign module: In copies the point to tagValue, Out
 * copies tagValue to the point
 */
public class Channel {
	public enum Type {In, Out}

	final String name;
	final Type type;
	/**
	 * Device output holding the I/O address
	 */
	final Tag tagAddrNum;
	/**
	 * The channel's own value, outside the tag table
	 */
	final Tag tagValue;
	/**
	 * Addressed by the number in tagAddrNum
	 */
	boolean classic = true;
	Tag point;
	int addr = -1;

	public Channel(String name, Type type, Tag tagAddrNum, Tag tagValue) {
		this.name = name;
		this.type = type;
		this.tagAddrNum = tagAddrNum;
		this.tagValue = tagValue;
	}

	public boolean isOk() {
		return point != null && point.getStatus() != Tag.Status.Deleted;
	}
}
