package zalrivio.jroboplc.core.api;

/**
 * Signal posted by a module to its listeners
 */
public class Signal {
	public enum SignalType {RELOADED}

	public interface Listener {
		public void onSignal(Module sender, Signal signal);
	}

	public final SignalType type;
	public final Object payload;

	public Signal(SignalType type, Object payload) {
		this.type = type;
		this.payload = payload;
	}
}
