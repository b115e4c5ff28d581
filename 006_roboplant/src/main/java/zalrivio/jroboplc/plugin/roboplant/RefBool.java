package zalrivio.jroboplc.plugin.roboplant;

/**
 * Result flag passed by reference
 */
public class RefBool {
	public boolean value;

	public RefBool(boolean value) {
		this.value = value;
	}
}
