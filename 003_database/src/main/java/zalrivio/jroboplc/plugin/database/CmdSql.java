/*
 * Implements the sql console command, which runs one SQL statement on a database module's
 * connection and prints the outcome. execute only checks the connection and hands the work to the
 * module through postCommand, and executePosted does the actual run. A query prints as an aligned
 * text table of column names and at most MAX_PRINT_LINES_COUNT rows, and an update prints its
 * count.
 */
package zalrivio.jroboplc.plugin.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.AbstractCommand;
import zalrivio.jroboplc.core.api.Console;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.utils.Strings;

public class CmdSql extends AbstractCommand
{
	private static final int MAX_PRINT_LINES_COUNT = 100;
	
	private final Logger logger = LoggerFactory.getLogger(CmdSql.class);
	

	@Override
	public String getName()
	{
		return "sql";
	}

	
	@Override
	public String getUsage()
	{
		return "expression";
	}

	
	@Override
	public String getDescription()
	{
		return "executes sql expression";
	}

	
	@Override
	public String execute(Console console, Module module, String args)
	{
		DatabaseModule dbmodule = (DatabaseModule) module;
		// When not connected, an error text is returned and no statement runs.
		if (dbmodule.connected) {
			module.postCommand(this, console, module, args);
			return "";
		} else {
			return "Database " + dbmodule.getName() + " is not connected";
		}
	}

	
	@SuppressWarnings("resource")
	@Override
	public void executePosted(Console console, Module module, String args)
	{
		DatabaseModule dbmodule = (DatabaseModule) module;
		try {
			try ( Statement statement = dbmodule.connection.createStatement() ) {
				if ( statement.execute(args) ) {
					try ( ResultSet rs = statement.getResultSet() ) {
						ResultSetMetaData meta = rs.getMetaData();
						int count = meta.getColumnCount();
						ArrayList<String[]> rows = new ArrayList<>();
						// The first entry of rows holds the column names, so the width pass and
						// printing treat the header like a data row.
						String[] row = new String[count];
						rows.add(row);
						for ( int i = 0; i < count; i++ ) {
							row[i] = meta.getColumnName(i+1);
						}
						int lines = 0;
						// the limit is checked first so that no row beyond it is consumed here
						while ( lines++ < MAX_PRINT_LINES_COUNT  &&  rs.next() ) {
							row = new String[count];
							rows.add(row);
							for ( int i = 0; i < count; i++ ) {
								String s = rs.getString(i+1);
								// SQL NULL becomes the text null so the width pass never reads a
								// null string.
								if ( s == null ) {
									s = "null";
								}
								row[i] = s;
							}
						}
						int[] len = new int[count];
						Arrays.fill(len, 0);
						for ( String[] line: rows ) {
							for ( int i = 0; i < line.length; i++ ) {
								if ( len[i] < line[i].length() ) {
									len[i] = line[i].length();
								}
							}
						}
						console.print("\n");
						for ( String[] line: rows ) {
							for ( int i = 0; i < count; i++ ) {
								console.print(line[i]);
								// Each column pads to its longest value plus two spaces, so ab in
								// a column five wide gets five spaces.
								console.print(Strings.repeat(len[i]-line[i].length()+2, ' '));
							}
							console.print("\n");
						}
						// After a full batch, one more row means the output was cut. Otherwise the
						// total leaves out the header, so three data rows print Total: 3.
						if ( rs.next() ) {
							console.print("...Output limit: " + MAX_PRINT_LINES_COUNT + " lines...\n");
						} else {
							console.print("Total: " + (rows.size() - 1) + "\n");
						}
					}
				} else {
					console.print("Updated records: " + statement.getUpdateCount() + "\n");
				}
			}
			// Success commits. Any exception from running or printing is reported under the
			// module's name and rolled back.
			dbmodule.commit();
		} catch (Exception e) {
			EnvironmentInst.get().printError(logger, e, dbmodule.getName());
			dbmodule.rollback();
		}
	}

}
