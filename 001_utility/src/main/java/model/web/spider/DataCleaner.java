/*
 * Moves rows from an incoming table into a main table in ascending id order, passing each row
 * through a subclass cleaning step. The constructor runs init, configJDBC and then getDBOperator,
 * so table names, the connection and the DAO must be ready before run is called. run reads rows
 * after the id given by getLastCleanID, builds each one with the DAO, cleans it and inserts every
 * non-null result. A failure on one row is logged and that row is skipped.
 */
package model.web.spider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import model.jdbc.dao.DBItemDAO;

import utility.jdbc.DBConnPool;

/**
 * DataCleaner: reads posts from the incoming table, cleans them and inserts
 * them into the main table.
 */
public abstract class DataCleaner<T> {
	protected DBItemDAO<T> dbOperator;
	protected int cleanBatchLimitNum = 30;
	protected String incomingDBTableName;
	protected String mainDBTableName;
	protected boolean showLog = true;
	protected boolean debug = false;

	protected static final String LOG_HEAD = "\tLOG: ";
	protected static final String ERR_LOG_HEAD = "\tERR: ";

	/**
	 * These hooks run inside the superclass constructor, before any subclass field initializers,
	 * so a value a hook assigns can later be overwritten by such an initializer.
	 */
	public DataCleaner() {
		init();
		configJDBC();
		dbOperator = getDBOperator();
	}

	protected abstract void init();

	public void run(int maxCleanNum) {
		// 0.check last clean id
		int lastID = getLastCleanID();
		// Replaces the default of 30. A value of zero or less removes the row limit in
		// executeSQLQueryFromTempTable.
		cleanBatchLimitNum = maxCleanNum;

		// 1.query from Temp
		int getCount = 0;
		int putCount = 0;
		ResultSet rs = null;
		try {
			writeLogln("lastID=" + lastID + ", sending query...");
			rs = executeSQLQueryFromTempTable(lastID, cleanBatchLimitNum);

			// 2.clean the post
			while (rs.next()) {
				getCount++;
				// Logs progress on the first row and on every 50th row, such as rows 1, 50 and
				// 100.
				if (getCount == 1 || getCount % 50 == 0) {
					writeLogln("get " + getCount + " posts, insert " + putCount + " posts");
				}

				T post = null;
				try {
					if (debug)
						writeLogln("fetching post...");
					post = dbOperator.buildFromResultSet(rs);
				} catch (SQLException e) {
					writeErrLogln("err in feteching original post");
					e.printStackTrace();
					// getCount already includes this row, so the final totals show it as read but
					// not inserted.
					continue; // go to next
				}

				T newPost = cleanPost(post);

				// 3.insert to main DB
				if (newPost != null) {
					try {
						if (debug)
							writeLogln("inserting");
						insertToMainDB(newPost);
						putCount++;
					} catch (SQLException e) {
						writeErrLogln("err in inserting cleaned post");
						e.printStackTrace();
					}
				}
			}
		} catch (SQLException e) {
			// A failed query or next() call ends the whole batch, but the finally block still
			// closes the cursor and logs the totals.
			e.printStackTrace();
		} finally {
			// 4. close resource
			try {
				// rs stays null when the query itself threw.
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			writeLogln("get " + getCount + " posts, insert " + putCount + " posts");
			writeLogln("clean job finished");
		}

	}

	protected abstract int getLastCleanID();

	protected abstract DBItemDAO<T> getDBOperator();

	protected abstract void configJDBC();

	protected ResultSet executeSQLQueryFromTempTable(int startID, int limitNum) throws SQLException {
		// With startID 120 and limitNum 30, this selects at most the first 30 rows whose id is
		// above 120, in id order. With limitNum 0 or less, it selects every row above 120.
		if (limitNum > 0)
			return DBConnPool.executeQuery(new StringBuilder().append("select * from ").append(incomingDBTableName)
					.append(" where id > ").append(startID).append(" order by id  limit 0,").append(limitNum)
					.toString());
		else
			return DBConnPool.executeQuery(new StringBuilder().append("select * from ").append(incomingDBTableName)
					.append(" where id > ").append(startID).append(" order by id ").toString());
	}

	/**
	 * Returns the cleaned post, or null to skip inserting it into the main DB.
	 */
	protected abstract T cleanPost(T postFromTempDB);

	protected void insertToMainDB(T newPost) throws SQLException {
		dbOperator.insertIntoDB(newPost, mainDBTableName);
	}

	protected void writeLogln(String log) {
		// Only normal logs depend on showLog; writeErrLogln always prints.
		if (showLog) {
			System.out.println(new Date(System.currentTimeMillis()) + LOG_HEAD + log);
		}
	}

	protected void writeErrLogln(String log) {
		System.err.println(new Date(System.currentTimeMillis()) + ERR_LOG_HEAD + log);
	}

}
