/*
 * Opens and closes JDBC connections to a SQLite file, taking the file path from the constructor
 * argument or, by default, from ResourceUtil.getDbPath().
 */
package com.garlator.security.algorithm.imple.soft.key;

import com.garlator.common.util.ResourceUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLiteHelper {
	private String dbPath = null;

	public SQLiteHelper(String dbPath) {
		this.dbPath = dbPath;
	}

	public SQLiteHelper() {
		dbPath = ResourceUtil.getDbPath();
	}

	public Connection getConnection() {
		Connection conn = null;

		try {
			// Loading the driver class makes it available before DriverManager resolves the
			// jdbc:sqlite: URL. Either failure becomes an unchecked IllegalStateException, so
			// callers need no checked-exception handling here.
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + this.dbPath);
		} catch (SQLException e) {
			throw new IllegalStateException("getConnection Exception: " + e, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("getConnection Exception: " + e, e);
		}

		return conn;

	}

	public void closeConnection(Connection conn) {
		try {
			// conn is null where getConnection threw before the caller got one.
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			// Close errors are printed rather than thrown, so a close in a caller's finally block
			// never replaces the exception already being propagated.
			System.out.println("closeConnection Exception: " + e);
		}
	}

	public static void main(String args[]) {
		SQLiteHelper helper = new SQLiteHelper();
		Connection conn = helper.getConnection();
		helper.closeConnection(conn);
	}

}
