/*
 * Builds one Ant Path that covers the current project and every project it depends on, directly or
 * through other projects, and stores it as a project reference under the configured id. execute
 * gathers the dependency names by reading each project's properties file recursively, adds the
 * current project's own name, and then appends one per-project path for each name. Each project's
 * directory comes from the Ant property "module.<name>.dir", resolved against this build's base
 * directory. Projects are appended in HashSet iteration order, not in dependency order.
 */
package org.melrivo.ant.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Ant task that creates a complete Java <Path/> element for the local project
 * that includes all appropriate classes and jars.  Path element will include
 * the lib directory jars (with the jars under lib/build placed after the
 * other lib jars) and the build classpath for this project and all dependent
 * projects.
 * </p>
 * The set of direct project dependencies are listed by the key "dependencies"
 * in the file etc/build/build.properties.
 */
public class ClasspathTask extends Task {

    /**
     * Regex for splitting the dependency list, where a comma, semicolon or colon each separates
     * names; for example "a, b;c" splits into "a", " b" and "c", and each part is trimmed later.
     */
    private static final String DELIMITER = ",|;|:";

    /**
     * Reference id under which execute stores the finished Path.
     */
    private String path = "project.class.path";
    /**
     * Resolved against each project's own directory, not against this build's base directory.
     */
    private String buildProperties = "etc/build/build.properties";
    private String dependenciesProperty = "dependencies";

    private String buildClassesDir = "build/classes";
    private String buildMetaDir = "build/meta";
    private String etcDir = "etc";
    private String etcBuildDir = "etc/build";

    private String libDir = "lib";
    private String libPathInclude = "**/*.jar";
    /**
     * Relative to the lib directory. It serves as the exclude of the first lib fileset and the
     * include of the second, so jars under lib/build come after all other lib jars.
     */
    private String libBuildPath = "build/**/*.jar";

    public void execute() throws BuildException {
        Path classpath = new Path(getProject());

        try {
            // Throws IOException, reported as a BuildException, as soon as any project in the
            // chain has no readable properties file.
            Set dependencies = getAllDependencies( getProject().getName() );
            // The current project's own classes and jars belong on the path too. Adding to the set
            // is possible because getAllDependencies always returns a new HashSet.
            dependencies.add( getProject().getName() );
            Iterator i = dependencies.iterator();
            while ( i.hasNext() ) {
                classpath.add( createProjectClasspath((String) i.next()) );
            }
        } catch ( IOException e ) {
            throw new BuildException(
                "Error reading build.properties file for lists of project dependencies",
                e );
        }

        getProject().addReference( path, classpath );
    }

    private Set getAllDependencies( String projectName ) throws IOException {
        // A fresh mutable set is needed because getDependencies may return the immutable
        // Collections.EMPTY_SET, and the caller adds to the result.
        Set dependencySet = new HashSet();
        Set dependencies = getDependencies( projectName );
        dependencySet.addAll( dependencies );

        Iterator i = dependencies.iterator();
        while ( i.hasNext() ) {
            // Depth-first recursion. A project reached by several routes is read once per route,
            // but the set keeps its name only once.
            dependencySet.addAll( getAllDependencies((String) i.next()) );
        }
        return dependencySet;
    }

    private Set getDependencies( String projectName ) throws IOException {
        InputStream inStream = new FileInputStream(
            new File(getProjectDir(projectName), buildProperties) );
        Properties properties = new Properties();
        try {
            properties.load( inStream );
        } finally {
            inStream.close();
        }
        String dependencies[] = properties.getProperty(
            dependenciesProperty, "" ).split( DELIMITER );
        // Splitting an empty or blank value, or a missing key, yields one blank element, so that
        // case means the project has no dependencies.
        if ( dependencies.length == 1 && dependencies[0].trim().length() == 0 ) {
            return Collections.EMPTY_SET;
        } else {
            Set dependencySet = new HashSet();
            for ( int i = 0; i < dependencies.length; i++ ) {
                // Expands ${...} references in each name against this build's properties before
                // the name is used to look up "module.<name>.dir".
                dependencySet.add( getProject().replaceProperties(dependencies[i].trim()) );
            }
            return dependencySet;
        }
    }

    private Path createProjectClasspath( String projectName ) {
        // Throwaway Project whose base directory is the dependency's directory, so the path and
        // filesets built below resolve against that project.
        Project project = new Project();
        project.setBaseDir( getProjectDir(projectName) );
        project.setName( projectName );
        Path classpath = new Path( project );

        File buildClassesFile = new File( project.getBaseDir(), buildClassesDir );
        if ( buildClassesFile.exists() ) {
            classpath.createPathElement().setLocation( buildClassesFile );
        }

        File etcBuildFile = new File( project.getBaseDir(), etcBuildDir );
        if ( etcBuildFile.exists() ) {
            classpath.createPathElement().setLocation( etcBuildFile );
        }

        File buildMetaFile = new File( project.getBaseDir(), buildMetaDir );
        if ( buildMetaFile.exists() ) {
            classpath.createPathElement().setLocation( buildMetaFile );
        }

        File etcFile = new File( project.getBaseDir(), etcDir );
        if ( etcFile.exists() ) {
            classpath.createPathElement().setLocation( etcFile );
        }

        // The lib jars go into a nested path of their own so that the two filesets keep their
        // order within the project's path.
        Path libpath = new Path( project );
        File libFile = new File( project.getBaseDir(), libDir );
        if ( libFile.exists() ) {
            FileSet lib = new FileSet();
            lib.setDir( libFile );
            lib.createInclude().setName( libPathInclude );
            lib.createExclude().setName( libBuildPath );
            libpath.addFileset( lib );

            FileSet libBuild = new FileSet();
            libBuild.setDir( libFile );
            libBuild.createInclude().setName( libBuildPath );
            libpath.addFileset( libBuild );
        }

        // Added even when there is no lib directory, in which case it contributes no entries.
        classpath.add( libpath );

        return classpath;
    }

    /**
     * When the module property is undefined, getProperty returns null, and the File constructor
     * rejects a null child with a NullPointerException.
     */
    private File getProjectDir( String projectName ) {
        return new File( getProject().getBaseDir(),
            getProject().getProperty("module." + projectName + ".dir") );
    }

    public void setPath( String path ) {
        this.path = path;
    }

    public void setBuildProperties( String buildProperties ) {
        this.buildProperties = buildProperties;
    }

    public void setDependenciesProperty( String dependenciesProperty ) {
        this.dependenciesProperty = dependenciesProperty;
    }

    public void setBuildClassesDir( String buildClassesDir ) {
        this.buildClassesDir = buildClassesDir;
    }

    public void setBuildMetaDir( String buildMetaDir ) {
        this.buildMetaDir = buildMetaDir;
    }

    public void setEtcBuildDir( String etcBuildDir ) {
        this.etcBuildDir = etcBuildDir;
    }

    public void setEtcDir( String etcDir ) {
        this.etcDir = etcDir;
    }

    public void setLibDir( String libDir ) {
        this.libDir = libDir;
    }

    public void setLibPathInclude( String libPathInclude ) {
        this.libPathInclude = libPathInclude;
    }

}
