/*
 * Tests how FileUtil finds jar resources (shared for most files, fresh for .pip) and keeps
 * one-file record stores and numbered records under a temporary base directory.
 */
package com.tordetix.util;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.droid.GameActivity;
import com.tordetix.ui.Ui;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class FileUtilTest {
	/** Job 21: jar resources (cached but pip/ctn), one-file record stores, records. */
	@Test
	public void readsJarFilesAndKeepsRecords() throws Exception {
		Ui.setUp();
		// A fresh temporary directory keeps record stores from earlier runs out of the checks.
		GameActivity.baseDir = Files.createTempDirectory("rms").toFile();
		assertSame(FileUtil.findResource("client.data"), FileUtil.findResource("/client.data"));
		assertNotSame(FileUtil.findResource("arrow.pip"), FileUtil.findResource("arrow.pip"));
		assertNull(FileUtil.findResource("none.png"));

		assertNull(FileUtil.loadRMSFile("f"));
		assertTrue(FileUtil.saveRMSFile("f", new byte[] { 1, 2 }));
		// A second save replaces the first, so only { 3 } is read back.
		assertTrue(FileUtil.saveRMSFile("f", new byte[] { 3 }));
		assertArrayEquals(new byte[] { 3 }, FileUtil.loadRMSFile("f"));
		assertFalse(FileUtil.saveRMSFile("f", null));
		FileUtil.deleteRMSFile("f");
		assertNull(FileUtil.loadRMSFile("f"));

		// Record ids count up from 1 per store; null data is refused with -1.
		assertEquals(1, FileUtil.saveRecord("r", new byte[] { 5 }));
		assertEquals(2, FileUtil.saveRecord("r", new byte[] { 6 }));
		assertEquals(-1, FileUtil.saveRecord("r", null));
		assertArrayEquals(new byte[] { 6 }, FileUtil.loadRecord("r", 2));
		assertTrue(FileUtil.deleteRecord("r", 1));
		assertNull(FileUtil.loadRecord("r", 1));
		// Deleting an already deleted record reports false.
		assertFalse(FileUtil.deleteRecord("r", 1));
	}
}
