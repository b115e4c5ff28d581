package zalrivio.jroboplc.plugin.roboplant;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Device input: linked to the output of address refaddr, or, when not connected (28672), reading
 * its own value
 */
public class Input extends Comp {
	static final int NOT_CONNECTED = 28672;

	int refaddr = NOT_CONNECTED;
	Tag tag;
	boolean linked;

	@Override
	public void setAttribute(String attr, String val) {
		super.setAttribute(attr, val);
		if (attr.equals("RefAddr"))
			refaddr = Integer.parseInt(val.trim());
	}

	public int getInt() {
		return tag.getInt();
	}
}
