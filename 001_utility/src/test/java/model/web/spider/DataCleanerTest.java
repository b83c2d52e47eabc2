/*
 * TitleCleaner plugs PostDAO and a title rule into DataCleaner: rows of cleaner_incoming are
 * trimmed or dropped and written to cleaner_main, and getLastCleanID tells run where to resume.
 * Both tables are dropped and recreated before each test, but DBConnPool is static, so its
 * connections and settings carry over from test to test. status captures printStatus output so
 * pool counts can be compared before and after, and the last test reconfigures the pool and then
 * restores it through configJDBC.
 */
package model.web.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.mysql.jdbc.PreparedStatement;

import model.jdbc.dao.DBItemDAO;
import utility.jdbc.DBConnPool;

/**
 * DataCleaner and DBConnPool against MariaDB on this machine (database test, user root).
 */
public class DataCleanerTest {
	static class Post {
		final int id;
		final String title;

		Post(int id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	/**
	 * Only buildFromResultSet and insertIntoDB are implemented; the run below must not call the
	 * other two, which throw.
	 */
	static class PostDAO implements DBItemDAO<Post> {
		public Post buildFromResultSet(ResultSet rs) throws SQLException {
			return new Post(rs.getInt("id"), rs.getString("title"));
		}

		public boolean existInDB(Post item, String tableName) {
			throw new UnsupportedOperationException();
		}

		public void insertIntoDB(Post item, String tableName) throws SQLException {
			// The table name is joined into the SQL because placeholders only take values; id and
			// title are bound.
			PreparedStatement ps = DBConnPool.getFreshPreparedStatement("insert into " + tableName + " (id, title) values (?, ?)");
			ps.setInt(1, item.id);
			ps.setString(2, item.title);
			// A failing insert, such as a duplicate id, reaches the caller as SQLException, as the
			// test on bad SQL relies on.
			DBConnPool.executePreparedStatement(ps);
		}

		public boolean deleteIfExistInDB(Post item, String tableName) {
			throw new UnsupportedOperationException();
		}
	}

	// keeps trimmed titles, drops blank ones
	static class TitleCleaner extends DataCleaner<Post> {
		protected void init() {
			incomingDBTableName = "cleaner_incoming";
			mainDBTableName = "cleaner_main";
		}

		protected void configJDBC() {
			DBConnPool.config("com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
		}

		protected DBItemDAO<Post> getDBOperator() {
			return new PostDAO();
		}

		protected int getLastCleanID() {
			try {
				// coalesce makes max(id) of an empty main table 0, so cleaning then starts after
				// id 0.
				ResultSet rs = DBConnPool.executeQuery("select coalesce(max(id), 0) from " + mainDBTableName);
				rs.next();
				int id = rs.getInt(1);
				rs.close();
				return id;
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		protected Post cleanPost(Post post) {
			// null drops the post; " a " becomes "a", and "" or "  " is dropped.
			return post.title.trim().isEmpty() ? null : new Post(post.id, post.title.trim());
		}
	}

	private final PostDAO dao = new PostDAO();
	private TitleCleaner cleaner;

	@Before
	public void createTables() throws SQLException {
		cleaner = new TitleCleaner();
		// Recreated for each test, so no rows of an earlier test or run remain.
		for (String table : new String[] { "cleaner_incoming", "cleaner_main" }) {
			DBConnPool.executeSQLCommand("drop table if exists " + table);
			DBConnPool.executeSQLCommand("create table " + table + " (id int primary key, title varchar(100))");
		}
	}

	private static ArrayList<String> rows(String table) throws SQLException {
		ArrayList<String> rows = new ArrayList<String>();
		// Ordered by id so the joined string compares stably.
		ResultSet rs = DBConnPool.executeQuery("select * from " + table + " order by id");
		while (rs.next()) rows.add(rs.getInt("id") + ":" + rs.getString("title"));
		rs.close();
		return rows;
	}

	@Test
	public void runMovesTheCleanedRowsAfterTheLastCleanedId() throws SQLException {
		// Trace: main already holds id 1, so run(4) takes ids 2 to 5: "" and "  " are dropped and
		// " c" is trimmed, giving 3:b and 5:c, while id 1 is not copied again. run(0) then resumes
		// after 5 and takes both of 6:d and 7:e.
		String[] titles = { " a ", "", "b", "  ", " c", "d", "e" };
		for (int i = 0; i < titles.length; i++) dao.insertIntoDB(new Post(i + 1, titles[i]), "cleaner_incoming");
		dao.insertIntoDB(new Post(1, "a"), "cleaner_main");

		cleaner.run(4);
		assertEquals("[1:a, 3:b, 5:c]", rows("cleaner_main").toString());
		cleaner.run(0);
		assertEquals("[1:a, 3:b, 5:c, 6:d, 7:e]", rows("cleaner_main").toString());
	}

	private static String status() {
		PrintStream out = System.out;
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		// printStatus writes to System.out, so the stream is swapped for a buffer and restored
		// right after.
		System.setOut(new PrintStream(status));
		DBConnPool.printStatus();
		System.setOut(out);
		return status.toString().trim();
	}

	@Test
	public void badSqlIsThrownAndItsConnectionGoesBack() throws Exception {
		// result sets closed by other tests hand their connections back within a second
		Thread.sleep(1500);
		// Taken after the wait, so the final comparison sees only this test's effect.
		String before = status();
		dao.insertIntoDB(new Post(1, "a"), "cleaner_main");
		try {
			dao.insertIntoDB(new Post(1, "again"), "cleaner_main");
			fail("duplicate id");
		} catch (SQLException expected) {
		}
		try {
			DBConnPool.executeSQLCommand("select * from cleaner_missing_table");
			fail("command");
		} catch (SQLException expected) {
		}
		try {
			DBConnPool.executeQuery("select * from cleaner_missing_table");
			fail("query");
		} catch (SQLException expected) {
		}
		// An equal status after three failures shows that every failed call gave its connection
		// back.
		assertEquals(before, status());
	}

	@Test
	public void aDatabaseThatCannotBeReachedIsTriedUntilItAnswers() throws Exception {
		Thread.sleep(1500);
		// hold every idle connection, so the next one must be opened
		ArrayList<ResultSet> held = new ArrayList<ResultSet>();
		while (!status().endsWith("IDLE_CONN:0")) held.add(DBConnPool.executeQuery("select 1"));
		// An open result set keeps its connection busy, and the loop stops once the status ends in
		// IDLE_CONN:0. With these settings no new connection can be opened, so the command keeps
		// retrying until configJDBC restores the real ones two seconds later.
		DBConnPool.config("not.configed.Driver", "jdbc:none", "root", "");
		// A one-element array lets the lambda report back, since the locals it captures must be
		// effectively final.
		final Throwable[] error = new Throwable[1];
		// a small stack, as deep retries would overflow it
		Thread command = new Thread(null, () -> {
			try {
				DBConnPool.executeSQLCommand("select 1");
			} catch (Throwable e) {
				error[0] = e;
			}
		}, "command", 128 * 1024);
		PrintStream err = System.err;
		// System.err is muted while the command retries and restored after the join.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		command.start();
		Thread.sleep(2000);
		cleaner.configJDBC();
		// join waits at most 10 s; isAlive then tells a finished command from a wait that timed
		// out.
		command.join(10000);
		System.setErr(err);
		// Closing the held result sets gives their connections back for later tests.
		for (ResultSet rs : held) rs.close();
		assertNull(error[0]);
		assertFalse(command.isAlive());
	}
}
