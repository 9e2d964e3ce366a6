/*
 * Checks that SQLiteHelper.main creates the database file at the path set in the test
 * db.properties, target/test-keyinfo.db, after any old file there is deleted.
 */
package com.garlator.security.algorithm.imple.soft.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.garlator.common.util.ResourceUtil;

public class SQLiteHelperTest {

	@Test
	public void mainOpensTheConfiguredDatabase() {
		File db = new File(ResourceUtil.getDbPath());
		assertEquals("target/test-keyinfo.db", db.getPath());
		db.delete();
		SQLiteHelper.main(new String[0]);
		assertTrue(db.isFile());
	}
}
