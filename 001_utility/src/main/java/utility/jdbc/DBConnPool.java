/*
 * Keeps a static pool of JDBC connections and runs SQL on them. Each execute method takes a
 * connection from getConnection, counts it as working, runs the SQL and puts the connection back
 * on the idle list. getFreshPreparedStatement must be followed by executePreparedStatement with
 * the same statement, because that call is what returns its connection. executeQuery hands back an
 * open result set, and a background thread returns the connection once the caller closes it.
 * config must run before the first connection is opened.
 */
package utility.jdbc;

import com.mysql.jdbc.PreparedStatement;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DBConnPool {
	/**
	 * Each list call is synchronized, but getConnection also locks the list so that the size check
	 * and the removal happen as one step.
	 */
	private static volatile List<Connection> IDLE_CONN = Collections.synchronizedList(new ArrayList<Connection>());
	/**
	 * Used only by printStatus. It is incremented when a connection is taken and decremented when
	 * the connection is returned or discarded.
	 */
	private static volatile int WORK_CONN_NUM = 0;
	private static final boolean DEBUG = false;
	
	
	/**
	 * DBConn reads these fields in its constructor, so they must be set before any connection is
	 * opened. Until then, Class.forName receives the initial strings and every attempt fails.
	 */
	public static void config(String dbdriver, String dburl, String dbuser, String dbpswd) {
		DBConn.DBDRIVER = dbdriver;
		DBConn.DBURL = dburl;
		DBConn.DBUSER = dbuser;
		DBConn.DBPASSWORD = dbpswd;
	}

	public static void printStatus() {
		System.out.println(new StringBuilder().append("INFO - DBConnPool:\tWORK_CONN:").append(WORK_CONN_NUM)
				.append(", IDLE_CONN:").append(IDLE_CONN.size()));
	}

	/**
	 * Links each handed-out statement to its connection so that executePreparedStatement can
	 * return that connection; an entry stays here until the statement is executed.
	 */
	private static HashMap<PreparedStatement, Connection> CONN_PS = new HashMap<PreparedStatement, Connection>();
	public static PreparedStatement getFreshPreparedStatement(String preparedStatementCommand) throws SQLException {
		Connection conn = getConnection();
		WORK_CONN_NUM++;
		PreparedStatement ps = (PreparedStatement)conn.prepareStatement(preparedStatementCommand);
		CONN_PS.put(ps, conn);
		return ps;
	} 
	
	public static void executePreparedStatement(PreparedStatement ps) throws SQLException {
		try {
			ps.execute();
		} finally {
			Connection conn = CONN_PS.remove(ps);
			WORK_CONN_NUM--;
			IDLE_CONN.add(conn);
		}
	}
	
	public static void executeSQLCommand(String sqlCmd) throws SQLException {
		Connection conn = getConnection();
		
		WORK_CONN_NUM++;
		Statement stmt = conn.createStatement();
		// Under JDBC, 0 means no time limit.
		stmt.setQueryTimeout(0);
		try {
			stmt.execute(sqlCmd);
			stmt.close();
			IDLE_CONN.add(conn);
		} catch (CommunicationsException e) {
			// connection dropped: discard it and retry on a fresh one
			stmt.close();
			// The dropped connection is closed, not pooled, and the retry gets another one. The
			// retry does its own increment and decrement, and this call's finally balances the
			// increment made above.
			conn.close();
			executeSQLCommand(sqlCmd);
		} catch (SQLException e) {
			System.err.println(new StringBuilder().append("SQL err in exe sql cmd:").append(sqlCmd));
			stmt.close();
			IDLE_CONN.add(conn);
			throw e;
		} finally {
			WORK_CONN_NUM--;
		}

	}

	/**
	 * The caller must close the returned ResultSet; until it does, the connection stays out of the
	 * pool and the watcher thread keeps polling once a second.
	 */
	public static ResultSet executeQuery(final String sqlQuery) throws SQLException {
		Connection conn = getConnection();

		WORK_CONN_NUM++;
		final Statement stmt = conn.createStatement();
		stmt.setQueryTimeout(0);

		try {
			final ResultSet rs = stmt.executeQuery(sqlQuery);
			// return the connection to the pool once the caller closes the result set
			new Thread(new Runnable() {
				public void run() {
					try{
						while (!rs.isClosed()) {
							try { Thread.sleep(1000); } 
							catch (InterruptedException e) {}
						}
					} catch(SQLException e) {
						e.printStackTrace();
					}
						
					try {
						stmt.close();						
						IDLE_CONN.add(conn);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					
					WORK_CONN_NUM--;
				}
			}).start();
			return rs;
		} catch (CommunicationsException e) {
			stmt.close();
			conn.close();
			// This method has no finally, so each exit path decrements the counter itself.
			WORK_CONN_NUM--;
			return executeQuery(sqlQuery);
		} catch (SQLException e) {
			System.err.println(new StringBuilder().append("SQL err in exe sql query:").append(sqlQuery));
			stmt.close();
			IDLE_CONN.add(conn);
			WORK_CONN_NUM--;
			throw e;
		}
	}

	private static Connection getConnection() {
		Connection conn = null;
		synchronized (IDLE_CONN) {
			if (IDLE_CONN.size()> 0) {
				conn = IDLE_CONN.remove(0);
			}
		}
		// DBConn leaves its connection null when the driver or connection fails, so this loop
		// keeps opening new ones until one succeeds.
		while (conn == null) {
			conn = new DBConn().getConnection();
		}
		return conn;
	}

	/**
	 * Each instance opens one connection. Errors are printed and leave conn null.
	 */
	private static class DBConn {
		private static String DBDRIVER                 = "not configed";
		private static String DBURL                    = "not configed";
		private static String DBUSER                   = "not configed";
		private static String DBPASSWORD               = "not configed";

		private Connection conn = null;

		public DBConn() {
			try {
				Class.forName(DBDRIVER);
				conn=DriverManager.getConnection(DBURL, DBUSER,DBPASSWORD);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public Connection getConnection() {
			return conn;
		}
	}
}
