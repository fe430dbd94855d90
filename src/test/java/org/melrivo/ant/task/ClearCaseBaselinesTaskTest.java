package org.melrivo.ant.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task against stubs/cleartool, which Surefire puts at the front of PATH.
 */
public class ClearCaseBaselinesTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void propertyHoldsFoundationBaselines() throws IOException {
        FileWriter writer = new FileWriter(new File(folder.getRoot(), "stream.txt"));
        writer.write("stream dev_stream\nbaseline BL_ONE\nbaseline BL_TWO\nview dev_tag\n");
        writer.close();

        String baselines = run(folder.getRoot()).getProperty("baselines");
        assertTrue(baselines.startsWith("  foundation baselines"));
        assertTrue(baselines.contains("BL_ONE") && baselines.contains("BL_TWO"));
        assertFalse(baselines.contains("dev_tag"));
    }

    @Test
    public void folderOutsideViewLeavesPropertyUnset() {
        assertNull(run(folder.getRoot()).getProperty("baselines"));
    }

    private Project run(File dir) {
        Project project = new Project();
        project.init();
        ClearCaseBaselinesTask task = new ClearCaseBaselinesTask();
        task.setProject(project);
        task.setDir(dir);
        task.setProperty("baselines");
        task.execute();
        return project;
    }
}
