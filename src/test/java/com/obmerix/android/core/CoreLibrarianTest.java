/*
 * Tests paging and id stability of a CoreLibrarian backed by a temporary shared folder. Before
 * each test, the engine is recreated with that folder set as the shared folder, and two text files
 * are written into it. getFiles is then read as type, offset and count.
 */
package com.obmerix.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.GlobalVariables;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreLibrarianTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CoreLibrarian _librarian;

    @Before
    public void createEngine() throws Exception {
        CoreConfiguration configuration = new CoreConfiguration(ObmeRixApplication.INSTANCE);
        configuration.setString("obmerix.prefs.core.sharedFolder", folder.getRoot().getPath());
        Engine.INSTANCE = null;
        // The librarian the engine is created with is also kept, so it can be queried directly.
        Engine.create(configuration, _librarian = new CoreLibrarian());
        share("b.txt");
        share("c.txt");
    }

    private void share(String name) throws Exception {
        // Each shared file's content is its own name.
        Files.write(new File(folder.getRoot(), name).toPath(), name.getBytes());
    }

    @Test
    public void aPagePastTheEndIsEmpty() {
        // With two documents, offset 1 and count 5 return the one that is left; offsets at or past
        // the end return an empty list, not an error.
        assertEquals(1, _librarian.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 1, 5).size());
        assertTrue(_librarian.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 2, 5).isEmpty());
        assertTrue(_librarian.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 7, 5).isEmpty());
    }

    @Test
    public void aFileKeepsItsIdWhenAnotherIsShared() throws Exception {
        // Offset 1 with count 1 is the second of b.txt and c.txt.
        FileDescriptor c = _librarian.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 1, 1).get(0);
        share("a.txt");
        // The new a.txt sorts first, yet the id taken earlier still resolves to the same path.
        assertEquals("a.txt", _librarian.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 1).get(0).title);
        assertEquals(c.path, _librarian.getFilePath(GlobalVariables.FILE_TYPE_DOCUMENTS, c.id));
        assertEquals(3, _librarian.getNumSharedFiles());
    }
}
