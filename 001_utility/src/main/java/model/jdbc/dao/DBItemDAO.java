/*
 * Declares how an item type T is read from a JDBC result row and how it is checked, inserted and
 * deleted in a table whose name is passed on each call. It also holds a shared date pattern, a
 * charset name and SQL text fragments.
 */
package model.jdbc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * DAO : Data Access Object
 */
public interface DBItemDAO<T> {
	/**
	 * The SQL fragments carry their own spaces and quotes, so they can be joined directly with
	 * table names, column names and values.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final String ENCODE = "utf-8";
	public static final String SELECT_ALL_FROM = "select * from ";
	public static final String DELETE_FROM = "delete from ";
	public static final String WHERE = " where ";
	public static final String AND = " and ";
	public static final String EQUAL_QUOTE = "='";
	public static final String QUOTE = "'";

	/**
	 * Maps only the cursor's current row; callers such as DataCleaner.run advance it with next()
	 * before each call.
	 */
	public T buildFromResultSet(ResultSet dbRS) throws SQLException;

	public boolean existInDB(T item, String tableName) throws SQLException;

	public void insertIntoDB(T item, String tableName) throws SQLException;
	
	public boolean deleteIfExistInDB(T item, String tableName) throws SQLException;
}
