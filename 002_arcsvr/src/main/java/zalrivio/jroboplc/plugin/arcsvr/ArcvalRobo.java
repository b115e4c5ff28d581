package zalrivio.jroboplc.plugin.arcsvr;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.Database;
import zalrivio.jroboplc.core.api.Module;
import zalrivio.jroboplc.core.api.Tag;
import zalrivio.utils.IniFile;

public class ArcvalRobo extends ArcvalBase {
	
	private final Logger logger = LoggerFactory.getLogger(ArcvalRobo.class);
	
	private static class Rec {
		String tagpath, tagname, descr;
		Tag tag;		// указатель на опрашиваемый тег
		int idtag;		// id тега в таблице тегов бд
		boolean hasError;	// признак ошибки чтения данных по тегу, чтобы не выдавать одинаковые ошибки повторно
		
		public String getPathTagname() { return tagpath.isEmpty() ? tagname : tagpath + '.' + tagname; }
	}

	// Описание опрашиваемых тегов
	private List<Rec> recs = new LinkedList<>();
	
	/*
	 * Конструктор. arcvalHolder - владелец архива, arcname - имя архива
	 */
	public ArcvalRobo(ArcvalHolder arcvalHolder, String arcname) {
		super(arcvalHolder, arcname);
		this.ftype = FieldType.INT16;
	}
	
	/*
	 * Загрузка одного архива из ini-файла
	 */
	public void load(IniFile ini, String section, String tagpath) throws Exception {
		descr = ini.getString(section, "Description", "");
		period_ms = ini.getInt(section, "Period", 2000);
		arcsize = ini.getInt(section, "Size", 604800);
				
		// Чтение тегов, имена типа tagpath.tagname;descr. Если задан tagpath, то имена типа tagname. из секции описания архивов
		int tagcount = ini.getInt(section, "TagCount", 0);		
		// The split is at the first dot: "Mod.Sub.Tag" gives path "Mod" and tag "Sub.Tag".
		Pattern p = Pattern.compile("([^.]*)\\.(.*)");							// pattern разбора имени модуля и имени тега модуля

		for (int i = 0; i < tagcount; ++i) {
			String s = ini.getString(section, "Tag" + i, "");					// считывание строки, например Module.Tag001;descr или Tag001;descr
			// Only the text before the first ';' is the name and the second field is the
			// description; anything after a second ';' is ignored.
			String[] ss = s.split(";");
			Rec rec = new Rec();
			if (tagpath.isEmpty()) {
				Matcher m = p.matcher(ss[0]);
				if (!m.find())													// разбор имени на модуль и тег
					throw new Exception("Tag rec error: " + section + ", " + i + " = " + s);	
				rec.tagpath = m.group(1).trim();
				rec.tagname = m.group(2).trim();
			} else {														// если в секции архивов задан общий путь опрашиваемых тегов tagpath
				rec.tagpath = tagpath;
				rec.tagname = ss[0].trim();
			}
			rec.descr =  ss.length > 1 ? ss[1] : "";
			rec.tag = null;
			recs.add(rec);
		}
	}
	
	/*
	 * Метод предназначен для связывания с сигналами перед инициализацией 
	 * Если модуль по tagpath не найден, тег ищется в модулях-источниках тегов
	 */
	@Override
	public void link() {
		Module lastModule = null;
		String lastTagpath = "";
		for (Rec rec : recs) {
			// A tag deleted from its module is dropped so it gets looked up again below.
			if (rec.tag != null && rec.tag.getStatus() == Tag.Status.Deleted)
				rec.tag = null;
			if (rec.tag != null) continue;
			// The module is looked up again only when the path changes, so consecutive tags with
			// the same path reuse it.
			if (!rec.tagpath.equals(lastTagpath)) {
				lastModule = env.getModuleManager().getModule(rec.tagpath);
				lastTagpath = rec.tagpath;
			}
			if (lastModule != null)
				rec.tag = lastModule.getTagTable().get(rec.tagname);
			else 
				for (Module srcModule : module.getTagSrcModules())
					if ((rec.tag = srcModule.getTagTable().get(rec.getPathTagname())) != null)
						break;
		}
	}
	
	// Инициализация архива в бд, возвращается true, если все успешно, false - если ошибка
	@Override
	public boolean init() {
		super.init();
	
		boolean res = false;
	
		Database db = module.getDatabase();
		// Each stage is committed on its own, so a failure rolls back only the stage in progress,
		// not earlier committed ones.
		try (Statement st = db.getConnection().createStatement()) {
			initArc(st);
			initTags(st);
			db.commit();
			// The ids stay in the same order as recs, which is the order setPstInsertData binds
			// values, so the archive table columns line up with the parameters.
			List<Integer> idtags = recs.stream().map(rec -> rec.idtag).collect(Collectors.toList());
			initArctable(st, idtags);
			db.commit();
			initPst(idtags);
			initCurrec(st);
			db.commit();
			res = true;
		} catch (Exception e) {
			env.printError(logger, e, module.getName(), arcname, "Init error");
			db.rollback();
		}
		return res;
	}
	
	// Инициализация тегов, используется в init()
	private void initTags(Statement st) throws SQLException {
		Map<String, DescrTagid> taglist = getTaglistMap(st);
		for (Rec rec : recs) {										// определяются id тегов в бд
			DescrTagid dti = taglist.get(rec.getPathTagname());			// ищем в таблице тегов, если нет
			if (dti == null) 
				rec.idtag = createTaglistRec(st, rec.getPathTagname(), rec.descr);
			else {
				rec.idtag = dti.tagid;										// если есть, проверяем описание
				if (!rec.descr.equals(dti.descr)) 
					updateTaglistRec(st, rec.idtag, rec.descr);
				// Matched entries are removed, so only database tags no longer configured remain
				// to be deleted.
				taglist.remove(rec.getPathTagname());
			}
			rec.hasError = false;
		}
		// поиск в БД старых тегов, которых уже нет в списке опрашиваемых и удаление таких тегов
		for (String tagname : taglist.keySet()) 
			deleteTaglistRec(st, taglist.get(tagname).tagid, tagname);
	}
		
	/*
	 * Переопределенный SetInsertData - для ROBO
	 */
	@Override
	protected void setPstInsertData() throws SQLException {
		int n = recs.size();
		for (int i  = 0; i < n; ++i) {
			Rec rec = recs.get(i);
			if (rec.tag == null)
				pstInsert.setNull(i + 1, ftypeSql);
			else
				try {
					pstInsert.setInt(i + 1, rec.tag.getInt());
					rec.hasError = false;
				} catch (Exception e) {
					// The error is logged once per failure run, and 0 is written in place of the
					// value.
					if (!rec.hasError)
						env.printError(logger, e, rec.getPathTagname());
					rec.hasError = true;
					pstInsert.setInt(i + 1, 0);
				}
		}
		// Tag values fill parameters 1..n in list order, so the current record number goes to n+1
		// and the timestamp to n+2; the insert statement's column order must match.
		pstInsert.setLong(++n, currec);
		pstInsert.setTimestamp(++n, Timestamp.valueOf(LocalDateTime.now()));
	}

	/*
	 * выполнение цикла опроса параметров с записью в базу 
	 */
	@Override
	public boolean execute() throws SQLException {
		// Only every timemax-th call writes a row; the others return true without touching the
		// database.
		if (++timecnt < timemax) return true;
		timecnt = 0;			
		return super.execute();	
	}
		
	/*
	 * Формирование информации о состоянии обработчика
	 */
	@Override
	public String getInfo() {
		long nolink_cnt = recs.stream().filter(rec -> rec.tag == null).count(); 
		return String.format("\r\n%s: ROBO per=%d size=%d cur=%d tags=%d%s", 
				arcname, period_ms, arcsize, currec, recs.size(),
				nolink_cnt == 0L ? "" : "/\033[31m" + nolink_cnt + " nolink" + "\033[0m" 
				);
	}
	
	/*
	 * Возвращает список не найденных тегов
	 */
	@Override
	public String getNolinks() {
		StringBuilder sb = new StringBuilder();
		recs.stream().filter(rec -> rec.tag == null)
			.forEach(rec -> sb.append("  " + rec.tagname + "\r\n"));
		return sb.toString();		
	}
}
