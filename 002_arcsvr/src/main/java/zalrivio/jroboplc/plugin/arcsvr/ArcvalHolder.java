package zalrivio.jroboplc.plugin.arcsvr;

import java.util.List;

import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.Module;

/**
 * Module that holds archives: their database, tag sources and names
 */
public interface ArcvalHolder {
	public String getName();
	public Database getDatabase();
	/**
	 * @return modules where a tag is looked up when its path names no module
	 */
	public List<Module> getTagSrcModules();
	public String getSvrname();
	/**
	 * @return table name with the holder's schema
	 */
	public String makeTableName(String table);
	/**
	 * @return true if the holder commits once a cycle, false if each archive commits itself
	 */
	public boolean isSingleTransaction();
}
