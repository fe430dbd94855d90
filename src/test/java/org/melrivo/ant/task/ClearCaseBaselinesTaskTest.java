/*
 * Tests ClearCaseBaselinesTask by writing a stream.txt into a temporary folder, running the task
 * on that folder and checking the property it sets. The first case checks the property's header
 * and that only baseline lines reach it. It then runs again in the same Project with a second
 * folder and a second property name. The second case runs on a folder with no stream.txt and
 * expects no property at all.
 */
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
        File first = folder.newFolder("first");
        // The view line is there to prove that lines other than baseline lines are left out of the
        // property.
        stream(first, "baseline BL_ONE\nbaseline BL_TWO\nview dev_tag\n");
        File second = folder.newFolder("second");
        stream(second, "baseline BL_THREE\n");

        Project project = run(first);
        String baselines = project.getProperty("baselines");
        assertTrue(baselines.startsWith("  foundation baselines"));
        assertTrue(baselines.contains("BL_ONE") && baselines.contains("BL_TWO"));
        assertFalse(baselines.contains("dev_tag"));

        // A second run in the same build reads its own view, not the first run's output.
        run(project, second, "second.baselines");
        assertTrue(project.getProperty("second.baselines").contains("BL_THREE"));
    }

    @Test
    public void folderOutsideViewLeavesPropertyUnset() {
        // The temporary root has no stream.txt, so the task must set nothing rather than an empty
        // value.
        assertNull(run(folder.getRoot()).getProperty("baselines"));
    }

    private Project run(File dir) {
        Project project = new Project();
        project.init();
        run(project, dir, "baselines");
        return project;
    }

    /**
     * Shared by both cases so that a second run can reuse one Project and store its result under a
     * different property.
     */
    private void run(Project project, File dir, String property) {
        ClearCaseBaselinesTask task = new ClearCaseBaselinesTask();
        task.setProject(project);
        task.setDir(dir);
        task.setProperty(property);
        task.execute();
    }

    private void stream(File dir, String lines) throws IOException {
        FileWriter writer = new FileWriter(new File(dir, "stream.txt"));
        // Every stream.txt starts with the stream line, followed by the lines the test passes in.
        writer.write("stream dev_stream\n" + lines);
        writer.close();
    }
}
