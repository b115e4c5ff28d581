package zalrivio.jroboplc.core.api;

/**
 * Holder of the engine's one environment
 */
public class EnvironmentInst {
	private static Environment env;

	public static Environment get() {
		return env;
	}

	public static void set(Environment environment) {
		env = environment;
	}
}
