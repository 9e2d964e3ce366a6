/*
 * Stores and fetches key records in the keyinfo table of the SQLite database at SQLiteHelper's
 * default path. One lazily created instance is shared, and every data method is synchronized on
 * it, so calls through it run one at a time. Each call opens its own connection and closes it in a
 * finally block, whether or not the statement succeeds.
 */
package com.garlator.security.algorithm.imple.soft.key;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SoftKeyinfoDAO {
	private SQLiteHelper jdbcHelper = null;
	/**
	 * Set once by getInstance; because that getter is synchronized, two threads cannot each build
	 * their own instance.
	 */
	private static SoftKeyinfoDAO keyInfoDAO = null;

	private SoftKeyinfoDAO() {
		jdbcHelper = new SQLiteHelper();
	}

	public static synchronized SoftKeyinfoDAO getInstance() {
		if (keyInfoDAO == null) {
			keyInfoDAO = new SoftKeyinfoDAO();
		}
		return keyInfoDAO;
	}

	/**
	 * Inserts one row with seven columns; id is not supplied, so its value comes from the table.
	 * The method returns true whenever it returns normally, because a SQLException sets res to
	 * false and is then rethrown, so callers see the exception rather than false.
	 */
	public synchronized boolean addKeyinfo(Keyinfo vo) throws Exception {
		boolean res = true;
		Connection conn = null;
		try {
			// If the database cannot be opened, getConnection throws IllegalStateException, which
			// is not caught here and propagates.
			conn = jdbcHelper.getConnection();
			PreparedStatement stat = conn
					.prepareStatement("INSERT INTO keyinfo (keyalg,keyindex,keylength,publickey,privatekey,cert,key) "
							+ "VALUES (?,?,?,?,?,?,?)");
			stat.setString(1, vo.getKeyalg());
			stat.setInt(2, vo.getKeyindex());
			stat.setInt(3, vo.getKeylength());
			stat.setString(4, vo.getPublickey());
			stat.setString(5, vo.getPrivatekey());
			stat.setString(6, vo.getCert());
			stat.setString(7, vo.getKey());
			stat.execute();
		} catch (SQLException e) {
			res = false;
			throw e;
		} finally {
			jdbcHelper.closeConnection(conn);
		}
		return res;
	}

	/**
	 * Rewrites keylength, publickey, privatekey, cert and key on rows that match both keyalg and
	 * keyindex. The update count is never read, so when no row matches nothing changes and true is
	 * still returned.
	 */
	public synchronized boolean updateKeyinfo(Keyinfo vo) throws Exception {
		boolean res = true;
		Connection conn = null;
		try {
			conn = jdbcHelper.getConnection();
			PreparedStatement stat = conn
					.prepareStatement("UPDATE keyinfo SET keylength=?"
							+ ", publickey=?"
							+ ", privatekey=?"
							+ ", cert=?, key=?"
							+ " WHERE keyalg=?"
							+ " AND keyindex=?");
			stat.setInt(1, vo.getKeylength());
			stat.setString(2, vo.getPublickey());
			stat.setString(3, vo.getPrivatekey());
			stat.setString(4, vo.getCert());
			stat.setString(5, vo.getKey());
			stat.setString(6, vo.getKeyalg());
			stat.setInt(7, vo.getKeyindex());
			stat.execute();
		} catch (SQLException e) {
			res = false;
			throw e;
		} finally {
			jdbcHelper.closeConnection(conn);
		}
		return res;
	}

	/**
	 * Returns the record whose keyalg and keyindex both match, or null when there is none. If
	 * several rows match, only the first row the query yields is read into the Keyinfo.
	 */
	public synchronized Keyinfo getKeyinfo(int keyindex, String keyalg)
			throws Exception {
		Keyinfo keyinfo = new Keyinfo();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = jdbcHelper.getConnection();
			PreparedStatement stat = conn
					.prepareStatement("SELECT * FROM keyinfo WHERE keyalg=? AND keyindex=?");
			stat.setString(1, keyalg);
			stat.setInt(2, keyindex);
			rs = stat.executeQuery();
			if (rs.next()) {
				keyinfo.setId(rs.getInt("id"));
				keyinfo.setKeyalg(rs.getString("keyalg"));
				keyinfo.setKeyindex(rs.getInt("keyindex"));
				keyinfo.setKeylength(rs.getInt("keylength"));
				keyinfo.setPublickey(rs.getString("publickey"));
				keyinfo.setPrivatekey(rs.getString("privatekey"));
				keyinfo.setCert(rs.getString("cert"));
				keyinfo.setKey(rs.getString("key"));
			} else {
				keyinfo = null;
			}
		} catch (SQLException e) {
			keyinfo = null;
			throw e;
		} finally {
			jdbcHelper.closeConnection(conn);
		}
		return keyinfo;
	}

}
