package zalrivio.jroboplc.core.api;

import java.util.function.Consumer;

import zalrivio.jroboplc.core.State;
import zalrivio.jroboplc.core.TagTable;

/**
 * General RoboPLC module class
 * All RoboPLC pluggable modules must implement this interface
 */
public interface Module {
	/**
	 * Called before execute() once required modules are initialized
	 * This method could also go into signal listening loop
	 * @return false on error
	 */
	public boolean prepare();
	/**
	 * Called every cycle. Do your work here
	 * @return false on error
	 */
	public boolean execute();
	/**
	 * Called before exit to release any resources
	 * @return false on error
	 */
	public boolean closedown();
	/**
	 * Called when the module is reloaded without engine restart
	 * The module must save it's state before calling this method
	 * @param callback with the result status
	 */
	public void requestReload(Consumer<Boolean> callback);
	/**
	 * Callback when plugin configuration has changed
	 * The method must quickly return a non-null string, telling if configuration changes could be applied
	 * either just by replacing current plugin JAR (without restarting the engine, only module),
	 * or the whole engine must be restarted.<br>
	 * When nothing has been changed the method must return null.
	 */
	public String check();
	/**
	 * Whether the module must be enabled after loading and then run at startup
	 * @return true if the module must be run automatically
	 */
	public boolean isEnabled();
	/**
	 * Whether the module can be run in its own task
	 * @return true if the module is taskable
	 */
	public boolean isTaskable();
	/**
	 * @return parent plugin
	 */
	public Plugin getPlugin();
	/**
	 * @return module name
	 */
	public String getName();
	/**
	 * @return any notable information about this module, or null if none
	 */
	public String getInfo();
	/**
	 * @return Module tag table (default or custom)
	 */
	public TagTable getTagTable();
	/**
	 * Get module flag value
	 * @param flag Flag name
	 * @return Flag value, or null if not found
	 */
	public String getFlag(String flag);
	/**
	 * Check if given flag value is compatible with another module's same flag
	 * @param flag Flag to check
	 * @param other Other module
	 * @return true if values are compatible
	 */
	public boolean isFlagCompatibleWith(String flag, Module other);
	/**
	 * Called on module exit to release any created objects
	 * The module must be unregistered from tag table
	 */
	public void release();
	/**
	 * Called when module state must be loaded
	 * @param state
	 */
	public void loadState(State state);
	/**
	 * Called on module state must be saved
	 * @param state
	 */
	public void saveState(State state);
	/**
	 * Whether module is suspended and no commands must be executed on regular basis
	 * @return true if the module is in suspended state
	 */
	public boolean isSuspended();
	/**
	 * Set module suspended state
	 * @param suspended suspended state new value
	 */
	public void setSuspended(boolean suspended);
	/**
	 * Run the command
	 * @param command Predefined command object
	 * @param console Console/snapshot where the command has been issued
	 * @param module Module issued the command
	 * @param arguments Command arguments as a raw string
	 */
	public void postCommand(Command command, Console console, Module module, String arguments);
	/**
	 * Register for receiving signals posted by other modules
	 * @param listener
	 */
	public void addSignalListener(Signal.Listener listener);
	/**
	 * Unregister signal listener
	 * @param listener
	 */
	public void removeSignalListener(Signal.Listener listener);
	/**
	 * Post signal
	 * @param type Signal type
	 */
	public void postSignal(Signal.SignalType type);
	/**
	 * Post signal with a given payload
	 * @param type Signal type
	 * @param payload Arbitrary payload object
	 */
	public void postSignal(Signal.SignalType type, Object payload);
}
