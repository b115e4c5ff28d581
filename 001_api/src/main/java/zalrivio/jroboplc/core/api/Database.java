package zalrivio.jroboplc.core.api;

import java.sql.Connection;

/**
 * Database connection served by a module
 */
public interface Database {
	public Connection getConnection();
	public boolean commit();
	public boolean rollback();
	public boolean isConnected();
	/**
	 * @return name, or schema.name if the schema is not empty
	 */
	public String makeSchemaObjectName(String schema, String name);
	/**
	 * Load a YAML list of SQL statements from a resource of cls; they run now if connected and
	 * after every connect
	 * @return the list, or null on error
	 */
	public Object loadScriptFromResource(Class<?> cls, String filename);
}
