package zalrivio.jroboplc.core.api;

/**
 * Where a command has been issued and where it prints
 */
public interface Console {
	public void print(String text);
}
