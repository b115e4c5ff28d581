package zalrivio.jroboplc.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The engine as Main runs it, with a config in a folder, console lines in and printed output read
 */
public class TestEngine implements AutoCloseable {
	public final Path dir;
	public final Engine engine;
	private final PipedOutputStream in = new PipedOutputStream();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Thread thread;
	private int mark;

	public TestEngine(Path dir, String yaml) throws IOException {
		this.dir = dir;
		Files.writeString(dir.resolve("jroboplc.yml"), yaml);
		engine = new Engine(dir.resolve("jroboplc.yml"), new PipedInputStream(in), new PrintStream(out, true));
	}

	public TestEngine run() {
		thread = new Thread(engine::run);
		thread.start();
		return this;
	}

	/**
	 * Type a console line and wait until the new output holds the expected text
	 * @return the new output
	 */
	public String command(String line, String expected) throws Exception {
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		return await(expected);
	}

	public String await(String expected) throws Exception {
		for (int i = 0; i < 200; i++) {
			String s = out.toString(StandardCharsets.UTF_8).substring(mark);
			if (s.contains(expected)) {
				mark += s.length();
				return s;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No '" + expected + "' in: " + out.toString(StandardCharsets.UTF_8).substring(mark));
	}

	@Override
	public void close() throws Exception {
		if (thread != null) {
			engine.shutdown();
			thread.join();
		}
	}
}
