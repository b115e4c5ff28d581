/*
 * Starts the engine from one configuration path; exits with 2 on wrong usage, 1 if start fails and
 * 0 after run returns.
 */
package zalrivio.jroboplc.core;

import java.nio.file.Paths;

/**
 * Start: Main CONFIG
 */
public class Main {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: Main CONFIG");
			System.exit(2);
		}
		Engine engine = new Engine(Paths.get(args[0]), System.in, System.out);
		if (!engine.start())
			System.exit(1);
		// On JVM termination the hook stops the cycle and waits until the state has been saved.
		Runtime.getRuntime().addShutdownHook(new Thread(engine::shutdown));
		engine.run();
		// The hook also runs here, but the latch is already released, so shutdown returns at once.
		System.exit(0);
	}
}
