/*
 * Runs the whole program. start builds the configuration, plugins and modules and prepares them;
 * run then loops on a fixed period, executing queued console lines and then every enabled,
 * unsuspended module in each cycle, and at the end closes the modules down and saves their state.
 * A daemon thread reads console input into a blocking queue, so commands run on the cycle thread
 * between module runs rather than alongside them. stop only sets a flag that the loop checks once
 * per cycle; shutdown also waits on a latch released after the state is saved. start must come
 * before run, since run uses the module manager that start creates.
 */
package zalrivio.jroboplc.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.Command;
import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.Console;
import zalrivio.jroboplc.core.api.Environment;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.ModuleManager;
import zalrivio.jroboplc.core.api.Plugin;

/**
 * The engine: loads plugins and modules from the configuration, runs the cycle and the console
 */
public class Engine implements Environment, Console {
	private final Logger logger = LoggerFactory.getLogger(Engine.class);

	private final Path confPath;
	private final InputStream in;
	private final PrintStream out;
	private final XMLInputFactory xmlif = XMLInputFactory.newInstance();
	private final SystemPlugin systemPlugin = new SystemPlugin(this);
	/**
	 * Filled by the console thread and drained by the cycle thread.
	 */
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	/**
	 * Released once when run ends; shutdown waits on it.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);
	private ConfigurationYaml conf;
	private ModuleManagerImpl moduleManager;
	private Path statePath;
	private int period;
	/**
	 * Volatile because other threads read it.
	 */
	private volatile boolean running;
	/**
	 * Volatile because stop can be called from the console command or the shutdown hook thread.
	 */
	private volatile boolean stopping;

	public Engine(Path confPath, InputStream in, PrintStream out) {
		this.confPath = confPath;
		this.in = in;
		this.out = out;
	}

	/**
	 * Load plugins and modules, prepare the enabled modules and load their state (after prepare,
	 * when inputs are linked); a module that fails to prepare is suspended
	 * @return false if the configuration or the plugins cannot be read
	 */
	public boolean start() {
		// This must come first: AbstractModule reads EnvironmentInst in its constructor.
		EnvironmentInst.set(this);
		try {
			conf = new ConfigurationYaml(confPath);
		} catch (Exception e) {
			printError(logger, e, "Configuration:", confPath.toString());
			return false;
		}
		// The result is at least 1 ms, so 0 or a negative value becomes 1; a missing or
		// non-integer value gives 100.
		period = Math.max(1, conf.get(conf.getRoot(), "period", 100));
		// Resolved against the configuration folder; the default is state.yml there.
		statePath = conf.getConfDir().resolve(conf.get(conf.getRoot(), "state", "state.yml"));
		moduleManager = new ModuleManagerImpl(this, conf, systemPlugin, statePath);
		// A plugin load failure stops start, but a false result from loadModules is ignored beyond
		// the errors it prints.
		if (!moduleManager.loadPlugins(conf.get(conf.getRoot(), "plugins", "plugins/*.jar")))
			return false;
		moduleManager.loadModules();
		// Disabled modules are never prepared.
		for (Module m : moduleManager.getModules())
			if (m.isEnabled() && !m.prepare()) {
				printError(logger, m.getName(), "Prepare failed, the module is suspended");
				m.setSuspended(true);
			}
		// Suspended modules still get their state, since only enabled is checked.
		moduleManager.loadState(getEnabledModules(), statePath);
		return true;
	}

	/**
	 * Run the cycle until stop, then close the modules down and save their state
	 */
	public void run() {
		running = true;
		// Daemon thread, so a thread blocked in readLine does not keep the JVM alive.
		Thread console = new Thread(this::readConsole, "console");
		console.setDaemon(true);
		console.start();
		while (!stopping) {
			// The deadline is set before the work, so the period includes it; if work overruns,
			// for example 130 ms with a period of 100, the sleep is max(0, -30) = 0.
			long next = System.currentTimeMillis() + period;
			// All pending lines run before the modules, so a reload posted by a command runs
			// inside this same cycle's execute.
			for (String line; (line = lines.poll()) != null; )
				executeLine(line);
			for (Module m : moduleManager.getModules())
				if (m.isEnabled() && !m.isSuspended())
					try {
						// An exception from one module is logged and the remaining modules still
						// run.
						m.execute();
					} catch (Exception e) {
						printError(logger, e, m.getName());
					}
			try {
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// An interrupt ends the loop like stop, and closedown and state saving still
				// follow.
				break;
			}
		}
		// Cleared before closedown, so modules see isRunning false while closing.
		running = false;
		for (Module m : moduleManager.getModules())
			if (m.isEnabled())
				m.closedown();
		moduleManager.saveState(getEnabledModules(), statePath);
		// Waiters in shutdown go on only after the state file is written.
		ended.countDown();
	}

	private Set<Module> getEnabledModules() {
		// A LinkedHashSet keeps the manager's module order.
		return moduleManager.getModules().stream().filter(Module::isEnabled).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public void stop() {
		// Takes effect at the next loop check, at most about one period later.
		stopping = true;
	}

	/**
	 * Stop and wait until the state is saved
	 */
	public void shutdown() {
		stop();
		try {
			ended.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private void readConsole() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// At end of input the thread ends; the cycle keeps running without console commands.
			for (String line; (line = reader.readLine()) != null; )
				lines.add(line);
		} catch (IOException e) {
			printError(logger, e, "Console");
		}
	}

	public List<Plugin> getAllPlugins() {
		// The system plugin comes first, so its commands win a name clash, because executeLine
		// takes the first match.
		List<Plugin> all = new ArrayList<>(List.of(systemPlugin));
		all.addAll(moduleManager.getPlugins());
		return all;
	}

	/**
	 * Console line: command [module] [args]; the module defaults to system
	 */
	void executeLine(String line) {
		// A limit of 3 keeps spaces inside the arguments: "reload plc a b" gives ["reload", "plc",
		// "a b"]. A blank line gives one empty word.
		String[] words = line.trim().split("\\s+", 3);
		if (words[0].isEmpty())
			return;
		for (Plugin plugin : getAllPlugins())
			for (Command cmd : plugin.getCommands())
				if (cmd.getName().equals(words[0])) {
					// The second word names the module; without it the command targets the
					// "system" module.
					Module module = moduleManager.getModule(words.length > 1 ? words[1] : "system");
					String res;
					// That module is always created by loadModules, so null only happens when a
					// name was given, and words[1] exists.
					if (module == null)
						res = "Unknown module: " + words[1];
					else if (plugin != systemPlugin && module.getPlugin() != plugin)
						res = "Command " + cmd.getName() + " is not for module " + module.getName();
					else
						res = cmd.execute(this, module, words.length > 2 ? words[2] : "");
					// A null or empty result prints nothing.
					if (res != null && !res.isEmpty())
						print(res + "\n");
					return;
				}
		print("Unknown command: " + words[0] + "\n");
	}

	@Override
	public void print(String text) {
		out.print(text);
		// Flushed so text shows at once; no newline is added here.
		out.flush();
	}

	@Override
	public Configuration getConfiguration() {
		return conf;
	}

	@Override
	public ModuleManager getModuleManager() {
		return moduleManager;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public XMLInputFactory getXMLInputFactory() {
		return xmlif;
	}

	@Override
	public int getPeriod() {
		return period;
	}

	@Override
	public void printInfo(Logger logger, String... texts) {
		// The texts are joined with single spaces.
		logger.info(String.join(" ", texts));
	}

	@Override
	public void printError(Logger logger, String... texts) {
		logger.error(String.join(" ", texts));
	}

	@Override
	public void printError(Logger logger, Throwable e, String... texts) {
		logger.error(String.join(" ", texts), e);
	}
}
