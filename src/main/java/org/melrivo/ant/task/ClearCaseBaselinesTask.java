package org.melrivo.ant.task;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.property.LocalProperties;
import org.apache.tools.ant.taskdefs.ExecTask;

/**
 * ClearCase ant task to set a property named from the "property" attribute
 * that will be populated with the full list of baseline label names
 * for the stream of the view in the given directory, based on the output
 * of the command:<br>
 *
 * <code>cleartool lsstream -l</code>
 * </p>
 *
 */
public class ClearCaseBaselinesTask extends Task {
    private static final String FOUNDATION_BASELINES = "  foundation baselines";
    private static final String VIEWS = "views";
    private static final String LSSTREAM_ARGUMENT = "lsstream";
    private static final String CLEARTOOL_COMMAND = "cleartool";
    private static final String LSSTREAM_LONG_ARGUMENT = "-l";

    private String property;
    private File dir;

    /**
     * Main execution of <CODE>ClearCaseBaselinesTask</CODE>
     * @throws BuildException
     */
    public void execute() throws BuildException {
      // "lsstream" is local to each run, so neither an earlier run nor a project property of that
      // name hides this run's output.
      final LocalProperties localProperties = LocalProperties.get(getProject());
      localProperties.enterScope();
      try
      {
        localProperties.addLocal("lsstream");
        final ExecTask exec = new ExecTask(this);
        exec.setDir(dir);
        exec.setOutputproperty("lsstream");
        exec.setExecutable(CLEARTOOL_COMMAND);
        exec.createArg().setValue(LSSTREAM_ARGUMENT);
        exec.createArg().setValue(LSSTREAM_LONG_ARGUMENT);
        exec.execute();

        // The command output is read back from the property "lsstream", set by the exec step
        // above.
        final String lsstream = getProject().getProperty("lsstream");
        final int begin = lsstream.indexOf(FOUNDATION_BASELINES);
        final int end = lsstream.indexOf(VIEWS);
        // Keeps the text from the foundation baselines heading up to, not including, the first
        // "views"; if either marker is absent, or "views" comes first, substring throws and the
        // catch below handles it.
        final String baselines = lsstream.substring(begin, end);
        getProject().setProperty(property, baselines);
      }
      catch (final Exception e)
      {
        // Any failure, including cleartool not being found, is logged at info level and the build
        // goes on with the property unset.
        this.log("Unable to find baseline names from '"
            + CLEARTOOL_COMMAND + " " + LSSTREAM_ARGUMENT + " " + LSSTREAM_LONG_ARGUMENT
            + "' command. ANT property " + this.property
            + " not set.", e, Project.MSG_INFO);
      }
      finally
      {
        localProperties.exitScope();
      }
    }

    /**
     * Sets the name of the property in which to place value
     *
     * @param property
     */
    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * Sets the directory in which to run 'cleartool lsstream -l'.
     *
     * @param dir
     */
    public void setDir(File dir) {
        this.dir = dir;
    }
}
