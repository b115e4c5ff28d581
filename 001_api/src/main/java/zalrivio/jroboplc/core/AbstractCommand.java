/*
 * Base for commands that only run at once; a command posted to a module's cycle does nothing.
 */
package zalrivio.jroboplc.core;

import zalrivio.jroboplc.core.api.Command;
import zalrivio.jroboplc.core.api.Console;
import zalrivio.jroboplc.core.api.Module;

public abstract class AbstractCommand implements Command {

	@Override
	public void executePosted(Console console, Module module, String args) {
	}
}
