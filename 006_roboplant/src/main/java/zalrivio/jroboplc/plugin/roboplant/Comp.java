package zalrivio.jroboplc.plugin.roboplant;

/**
 * Component of a device in the project file: an input or an output
 */
public class Comp {
	String name = "";
	String descr = "";
	int value;

	public void setAttribute(String attr, String val) {
		switch (attr) {
			case "Name": name = val; break;
			case "Descr": descr = val; break;
			case "Value": value = Integer.parseInt(val.trim()); break;
		}
	}
}
