/*
 * Tests that ClasspathTask, run in a throwaway folder of module directories, stores under the
 * "project.class.path" reference a Path with the current module's folders and jars plus the etc
 * folders of every module it reaches, directly or through another module. Each module records its
 * dependencies in etc/build/build.properties, and module.<name>.dir properties map each name to
 * its folder relative to the project base dir. The assertions check the set of entries, that none
 * repeats, and the order of app's own entries.
 */
package org.melrivo.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClasspathTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pathHoldsModuleAndAllItsDependencies() throws IOException {
        // app lists core, web and util with mixed delimiters and a ${...} reference; web brings
        // base and core again; core and util list nothing, and base has no dependencies key.
        module( "app", " core ;${web.name} , util" );
        module( "web", "base:core" );
        module( "core", "" );
        module( "util", "" );
        // Passing null writes an empty file, so base has no dependencies key at all rather than an
        // empty one.
        module( "base", null );
        mkdirs( "app/build/classes", "app/lib/build" );
        mkfiles( "app/lib/a.jar", "app/lib/z.jar", "app/lib/build/b.jar" );

        Project project = new Project();
        project.init();
        project.setBaseDir( new File(folder.getRoot(), "app") );
        project.setName( "app" );
        project.setProperty( "web.name", "web" );
        // The base dir is app itself, so "." maps app to its own folder and "../name" reaches the
        // sibling modules.
        project.setProperty( "module.app.dir", "." );
        for ( String name : new String[] {"core", "web", "util", "base"} ) {
            project.setProperty( "module." + name + ".dir", "../" + name );
        }
        ClasspathTask task = new ClasspathTask();
        task.setProject( project );
        task.execute();

        List entries = Arrays.asList(
            ((Path) project.getReference("project.class.path")).list() );
        // Folders that do not exist (build/meta, build/classes outside app) give no entry.
        assertEquals( new HashSet(Arrays.asList(paths(
            "app/build/classes", "app/etc/build", "app/etc",
            "app/lib/a.jar", "app/lib/z.jar", "app/lib/build/b.jar",
            "core/etc/build", "core/etc", "web/etc/build", "web/etc",
            "util/etc/build", "util/etc", "base/etc/build", "base/etc"))),
            new HashSet(entries) );
        // A list of 14 matching a set of 14 means no entry repeats, although core is named by both
        // app and web.
        assertEquals( 14, entries.size() );

        String[] app = paths( "app/build/classes", "app/etc/build", "app/etc", "app/lib/a.jar",
            "app/lib/build/b.jar" );
        // Each consecutive pair must be in order: build/classes, etc/build, etc, then the jars.
        for ( int i = 1; i < app.length; i++ ) {
            assertTrue( entries.indexOf(app[i - 1]) < entries.indexOf(app[i]) );
        }
        // z.jar must come before build/b.jar even though "build/b.jar" sorts first alphabetically,
        // so the jar order is not plain path order.
        assertTrue( entries.indexOf(paths("app/lib/z.jar")[0]) < entries.indexOf(app[4]) );
    }

    private void module( String name, String dependencies ) throws IOException {
        mkdirs( name + "/etc/build" );
        FileWriter writer = new FileWriter( file(name + "/etc/build/build.properties") );
        writer.write( dependencies == null ? "" : "dependencies=" + dependencies + "\n" );
        writer.close();
    }

    private void mkdirs( String... names ) {
        for ( String name : names ) {
            file( name ).mkdirs();
        }
    }

    private void mkfiles( String... names ) throws IOException {
        for ( String name : names ) {
            file( name ).createNewFile();
        }
    }

    private String[] paths( String... names ) {
        String[] paths = new String[names.length];
        for ( int i = 0; i < names.length; i++ ) {
            // Absolute paths, so they compare equal to the resolved file names that Path.list()
            // returns.
            paths[i] = file( names[i] ).getAbsolutePath();
        }
        return paths;
    }

    private File file( String name ) {
        return new File( folder.getRoot(), name );
    }
}
