/*
 * Checks AbstractFileTask.findAll through the FindOraArchivesTask instance on a temporary tree of
 * four files. With no prefix it should match every file under the root and its subfolders that
 * ends in the suffix. With a prefix, a name must also start with it.
 */
package com.ibm.jacx.tasks;

import static org.junit.Assert.assertEquals;

import com.ibm.jacx.db.tasks.FindOraArchivesTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File look-ups of the tasks.
 */
public class AbstractFileTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsFilesUnderATreeWithOrWithoutAPrefix() throws Exception {
        File sub = tmp.newFolder("ORCL");
        File first = new File(tmp.getRoot(), "arc1.log");
        File second = new File(sub, "arc2.log");
        first.createNewFile();
        second.createNewFile();
        new File(sub, "other.log").createNewFile();
        new File(sub, "arc3.txt").createNewFile();

        AbstractFileTask task = FindOraArchivesTask.getInstance();
        String root = tmp.getRoot().getPath();
        // Three names end in .log (arc1, arc2 and other) while arc3.txt does not.
        assertEquals(3, task.findAll(root, null, ".log").size());
        // Compared as sets, since the order of the found files is not checked.
        assertEquals(new HashSet(Arrays.asList(first, second)), new HashSet(task.findAll(root, "arc", ".log")));
    }
}
