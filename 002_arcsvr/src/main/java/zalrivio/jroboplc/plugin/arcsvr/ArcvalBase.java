package zalrivio.jroboplc.plugin.arcsvr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import zalrivio.jroboplc.core.api.Environment;
import zalrivio.jroboplc.core.api.EnvironmentInst;

/**
 * Archive of tag values in the holder's database: a catalog row in arclist, its tags in taglist
 * and a table arc<arcid> used as a ring of arcsize rows (recno, dt, t<tagid>...)
 */
public abstract class ArcvalBase {

	public enum FieldType {
		/**
		 * Values up to 65535, kept in an INTEGER column
		 */
		INT16
	}

	protected static class DescrTagid {
		public final String descr;
		public final int tagid;

		public DescrTagid(String descr, int tagid) {
			this.descr = descr;
			this.tagid = tagid;
		}
	}

	protected final Environment env;
	protected final ArcvalHolder module;
	protected final String arcname;
	protected String descr = "";
	protected int period_ms;
	protected int arcsize;
	protected FieldType ftype;
	protected int ftypeSql;
	protected PreparedStatement pstInsert;
	protected int currec;
	protected int timecnt;
	protected int timemax;
	protected int arcid;

	public ArcvalBase(ArcvalHolder module, String arcname) {
		this.env = EnvironmentInst.get();
		this.module = module;
		this.arcname = arcname;
	}

	public abstract void link();
	protected abstract void setPstInsertData() throws SQLException;
	public abstract String getInfo();
	public abstract String getNolinks();

	/**
	 * Prepare the counters: a row is written every period_ms
	 */
	public boolean init() {
		ftypeSql = Types.INTEGER;
		timemax = Math.max(1, period_ms / env.getPeriod());
		timecnt = 0;
		return true;
	}

	private String table(String name) {
		return module.makeTableName(name);
	}

	/**
	 * Find or add (svrname, arcname) in arclist and keep its arcid
	 */
	protected void initArc(Statement st) throws SQLException {
		Connection con = st.getConnection();
		try (PreparedStatement ps = con.prepareStatement("SELECT arcid FROM " + table("arclist") + " WHERE svrname = ? AND arcname = ?")) {
			ps.setString(1, module.getSvrname());
			ps.setString(2, arcname);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					arcid = rs.getInt(1);
					return;
				}
			}
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table("arclist")
				+ " (svrname, arcname, descr, period, arcsize) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, module.getSvrname());
			ps.setString(2, arcname);
			ps.setString(3, descr);
			ps.setInt(4, period_ms);
			ps.setInt(5, arcsize);
			arcid = insert(ps);
		}
	}

	private static int insert(PreparedStatement ps) throws SQLException {
		ps.executeUpdate();
		try (ResultSet rs = ps.getGeneratedKeys()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * @return tagname -> (descr, tagid) of this archive's tags in taglist
	 */
	protected Map<String, DescrTagid> getTaglistMap(Statement st) throws SQLException {
		Map<String, DescrTagid> map = new HashMap<>();
		try (PreparedStatement ps = st.getConnection().prepareStatement("SELECT tagname, descr, tagid FROM " + table("taglist") + " WHERE arcid = ?")) {
			ps.setInt(1, arcid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					map.put(rs.getString(1), new DescrTagid(rs.getString(2), rs.getInt(3)));
			}
		}
		return map;
	}

	/**
	 * @return tagid of the new taglist row
	 */
	protected int createTaglistRec(Statement st, String tagname, String descr) throws SQLException {
		try (PreparedStatement ps = st.getConnection().prepareStatement("INSERT INTO " + table("taglist")
				+ " (arcid, tagname, descr) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, arcid);
			ps.setString(2, tagname);
			ps.setString(3, descr);
			return insert(ps);
		}
	}

	protected void updateTaglistRec(Statement st, int tagid, String descr) throws SQLException {
		try (PreparedStatement ps = st.getConnection().prepareStatement("UPDATE " + table("taglist") + " SET descr = ? WHERE tagid = ?")) {
			ps.setString(1, descr);
			ps.setInt(2, tagid);
			ps.executeUpdate();
		}
	}

	protected void deleteTaglistRec(Statement st, int tagid, String tagname) throws SQLException {
		try (PreparedStatement ps = st.getConnection().prepareStatement("DELETE FROM " + table("taglist") + " WHERE tagid = ?")) {
			ps.setInt(1, tagid);
			ps.executeUpdate();
		}
	}

	/**
	 * Create the archive table, or add its missing tag columns
	 */
	protected void initArctable(Statement st, List<Integer> idtags) throws SQLException {
		String arctable = table("arc" + arcid);
		st.execute("CREATE TABLE IF NOT EXISTS " + arctable + " (recno INTEGER PRIMARY KEY, dt TIMESTAMP)");
		for (int tagid : idtags)
			st.execute("ALTER TABLE " + arctable + " ADD COLUMN IF NOT EXISTS t" + tagid + " INTEGER");
	}

	/**
	 * The statement that writes a row (t<tagid>..., recno, dt), replacing the row of that recno
	 */
	protected void initPst(List<Integer> idtags) throws SQLException {
		String cols = idtags.stream().map(id -> "t" + id + ", ").collect(Collectors.joining());
		String params = idtags.stream().map(id -> "?, ").collect(Collectors.joining());
		if (pstInsert != null)
			pstInsert.close();
		pstInsert = module.getDatabase().getConnection().prepareStatement("MERGE INTO " + table("arc" + arcid)
				+ " (" + cols + "recno, dt) KEY (recno) VALUES (" + params + "?, ?)");
	}

	/**
	 * currec: the record after the newest one, 0 when the table is empty
	 */
	protected void initCurrec(Statement st) throws SQLException {
		try (ResultSet rs = st.executeQuery("SELECT recno FROM " + table("arc" + arcid) + " ORDER BY dt DESC, recno DESC LIMIT 1")) {
			currec = rs.next() ? (rs.getInt(1) + 1) % arcsize : 0;
		}
	}

	/**
	 * Write the row of currec and move on in the ring
	 */
	public boolean execute() throws SQLException {
		setPstInsertData();
		pstInsert.executeUpdate();
		currec = (currec + 1) % arcsize;
		if (!module.isSingleTransaction())
			module.getDatabase().commit();
		return true;
	}
}
