/*
 * Base life cycle for modules. load stores the configuration entry and reads its enable flag, then
 * prepare, execute and closedown each call the matching subclass hook. Work posted from other
 * threads (commands and reload requests) waits in a concurrent queue and runs at the start of the
 * next execute, on whatever thread calls execute, before executeModule. A reload saves the state,
 * suspends the module, reloads, applies the state back and then tells the listeners with a
 * RELOADED signal. Saving and loading state store the map from getState under the module's name.
 */
package zalrivio.jroboplc.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.Command;
import zalrivio.jroboplc.core.api.Console;
import zalrivio.jroboplc.core.api.Environment;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Plugin;
import zalrivio.jroboplc.core.api.Signal;

public abstract class AbstractModule implements Module {

	protected final Environment env;
	protected final Plugin plugin;
	protected final String name;
	protected TagTable tagtable = new TagTable();
	/**
	 * Replaced by load with the entry's "enable" value; a missing key keeps it true.
	 */
	protected boolean enable = true;
	protected final Logger logger;

	/**
	 * Entry kept by load for getFlag; until load runs, getFlag looks up a null entry.
	 */
	private Object conf;
	/**
	 * Volatile because the console and the cycle can run on different threads.
	 */
	private volatile boolean suspended;
	/**
	 * Concurrent because postCommand and requestReload may be called from threads other than the
	 * one that drains it in execute.
	 */
	private final Queue<Runnable> posted = new ConcurrentLinkedQueue<>();
	private final List<Signal.Listener> listeners = new CopyOnWriteArrayList<>();

	public AbstractModule(Plugin plugin, String name) {
		this.plugin = plugin;
		this.name = name;
		// Read from the static holder at construction, so EnvironmentInst.set must run before any
		// module is created; Engine.start does this first.
		env = EnvironmentInst.get();
		logger = LoggerFactory.getLogger(getClass());
	}

	public abstract boolean loadModule(Object conf);
	public abstract boolean prepareModule();
	public abstract boolean executeModule();
	public abstract boolean closedownModule();
	public abstract String getInfo();
	protected abstract boolean reload();

	public boolean load(Object conf) {
		this.conf = conf;
		// With ConfigurationYaml, any text other than "true" (case ignored) disables the module,
		// for example the value 1.
		enable = env.getConfiguration().get(conf, "enable", true);
		return loadModule(conf);
	}

	@Override
	public boolean prepare() {
		return prepareModule();
	}

	@Override
	public boolean execute() {
		// Runs tasks until poll finds the queue empty, so tasks added while draining also run in
		// this call, and all of them run before the module's own cycle work.
		for (Runnable r; (r = posted.poll()) != null; )
			r.run();
		return executeModule();
	}

	@Override
	public boolean closedown() {
		return closedownModule();
	}

	@Override
	public void requestReload(Consumer<Boolean> callback) {
		// Nothing happens now; the reload runs inside a later execute, and the callback gets the
		// result then.
		posted.add(() -> {
			// Taken before reload so values survive it; a null from getState means there is
			// nothing to restore.
			Map<String, String> state = getState();
			// Suspended for the duration, so isSuspended reports true to other threads; it is
			// cleared afterwards whatever reload returned.
			setSuspended(true);
			boolean res = reload();
			// The state is applied only after a successful reload, and its result becomes the
			// reload result.
			if (res && state != null)
				res = applyState(state);
			setSuspended(false);
			if (res)
				postSignal(Signal.SignalType.RELOADED);
			// The callback is always called, with false if either reload or applyState failed.
			callback.accept(res);
		});
	}

	@Override
	public String check() {
		// Null means no errors; the system check command then prints "no errors".
		return null;
	}

	/**
	 * Null by default, meaning no state; override to return key/value pairs that applyState can
	 * take back.
	 */
	public Map<String, String> getState() {
		return null;
	}

	public boolean applyState(Map<String, String> state) {
		return true;
	}

	@Override
	public void saveState(State state) {
		// A module without state writes nothing, so any earlier entry under its name in the file
		// stays.
		Map<String, String> s = getState();
		if (s != null)
			state.put(name, s);
	}

	@Override
	public void loadState(State state) {
		// A missing entry leaves the module as it is; the result of applyState is ignored here.
		Map<String, String> s = state.get(name);
		if (s != null)
			applyState(s);
	}

	@Override
	public boolean isEnabled() {
		return enable;
	}

	@Override
	public boolean isTaskable() {
		return false;
	}

	@Override
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TagTable getTagTable() {
		return tagtable;
	}

	@Override
	public String getFlag(String flag) {
		// The raw configuration value as text; a missing key gives null.
		Object value = env.getConfiguration().get(conf, flag);
		return value == null ? null : value.toString();
	}

	@Override
	public boolean isFlagCompatibleWith(String flag, Module other) {
		// Two modules match when the flag values are equal as text, including when both are
		// missing.
		return Objects.equals(getFlag(flag), other.getFlag(flag));
	}

	@Override
	public void release() {
		// Marks every tag Deleted and empties the table, so anyone still holding a tag can see
		// that it is gone.
		tagtable.release();
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	@Override
	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	@Override
	public void postCommand(Command command, Console console, Module module, String arguments) {
		// The command runs in a later execute with the same arguments.
		posted.add(() -> command.executePosted(console, module, arguments));
	}

	@Override
	public void addSignalListener(Signal.Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSignalListener(Signal.Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void postSignal(Signal.SignalType type) {
		postSignal(type, null);
	}

	@Override
	public void postSignal(Signal.SignalType type, Object payload) {
		Signal signal = new Signal(type, payload);
		// Listeners are called at once on the caller's thread; the copy-on-write list iterates a
		// snapshot, so a listener may add or remove listeners without an exception.
		listeners.forEach(l -> l.onSignal(this, signal));
	}
}
