package zalrivio.jroboplc.core.api;

import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;

/**
 * The running engine as the modules see it
 */
public interface Environment {
	public Configuration getConfiguration();
	public ModuleManager getModuleManager();
	/**
	 * @return true while the cycle runs
	 */
	public boolean isRunning();
	public XMLInputFactory getXMLInputFactory();
	/**
	 * @return cycle period, ms
	 */
	public int getPeriod();
	public void printInfo(Logger logger, String... texts);
	public void printError(Logger logger, String... texts);
	public void printError(Logger logger, Throwable e, String... texts);
}
