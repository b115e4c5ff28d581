package zalrivio.jroboplc.plugin.roboplant;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Device output at address addr, held in the tag TagName.Name
 */
public class Output extends Comp {
	int addr = -1;
	Tag tag;

	@Override
	public void setAttribute(String attr, String val) {
		super.setAttribute(attr, val);
		if (attr.equals("Addr"))
			addr = Integer.parseInt(val.trim());
	}
}
