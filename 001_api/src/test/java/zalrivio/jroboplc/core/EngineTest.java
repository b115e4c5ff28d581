/*
 * Tests the engine end to end through TestEngine. Each test writes a config, types console lines
 * into piped input, waits for the printed replies, and queries the module manager of the running
 * environment.
 */
package zalrivio.jroboplc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.ModuleManager;
import zalrivio.jroboplc.core.api.Signal;

class EngineTest {
	@TempDir
	Path dir;

	@Test
	void startRunsCycleAndExitSavesState() throws Exception {
		// The plugin glob matches no jar, so only the system module is present.
		TestEngine te = new TestEngine(dir, "plugins: nowhere/*.jar\nperiod: 20\nstate: st.yml\n");
		assertTrue(te.engine.start());
		// start alone leaves isRunning false; the engine counts as running only once run is on its
		// own thread.
		assertFalse(te.engine.isRunning());
		te.run();
		// exit ends the run loop and writes the state file named by the state key.
		te.command("exit", "Exit");
		te.close();
		assertFalse(te.engine.isRunning());
		assertTrue(Files.exists(dir.resolve("st.yml")));
	}

	@Test
	void missingConfigFailsStart() throws Exception {
		// A config path with no file makes start return false.
		Engine engine = new Engine(dir.resolve("none.yml"), System.in, System.out);
		assertFalse(engine.start());
	}

	@Test
	void consoleCommands() throws Exception {
		try (TestEngine te = new TestEngine(dir, "period: 20\n")) {
			te.engine.start();
			te.run();
			assertTrue(te.command("help", "exit - ").contains("check <module> - checks a module"));
			assertTrue(te.command("list", "system [system]").contains("period=20ms"));
			te.command("check system", "system: no errors");
			te.command("reload", "Reload system: done");
			te.command("nothing", "Unknown command: nothing");
			te.command("check nomodule", "Unknown module: nomodule");
		}
	}

	@Test
	void moduleManagerCalls() throws Exception {
		try (TestEngine te = new TestEngine(dir, "period: 20\n")) {
			te.engine.start();
			ModuleManager mm = EnvironmentInst.get().getModuleManager();
			AbstractModule system = (AbstractModule) mm.getModule("system");
			assertNull(mm.getModule("other"));
			system.getTagTable().createInt("a.b", 7);
			assertEquals(7, mm.searchTag("system.a.b").getInt());
			// A path without a module prefix is still found, here in system.
			assertEquals(7, mm.searchTag("a.b").getInt());
			assertNull(mm.searchTag("system.c"));
			// An unknown class name and an absent module both give false, not an exception.
			assertFalse(mm.appendModule("x", "no.Such"));
			assertFalse(mm.removeModule("x"));

			List<Signal.SignalType> signals = new ArrayList<>();
			system.addSignalListener((sender, signal) -> signals.add(signal.type));
			te.run();
			te.command("reload system", "done");
			// A reload typed for system must send the listener exactly one RELOADED signal.
			assertEquals(List.of(Signal.SignalType.RELOADED), signals);
		}
	}
}
