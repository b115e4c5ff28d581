package zalrivio.jroboplc.core.api;

/**
 * Console command of a plugin
 */
public interface Command {
	public String getName();
	public String getUsage();
	public String getDescription();
	/**
	 * Run the command at once
	 * @return text to print
	 */
	public String execute(Console console, Module module, String args);
	/**
	 * Run the command in the module's cycle, after it was posted by Module.postCommand
	 */
	public void executePosted(Console console, Module module, String args);
}
