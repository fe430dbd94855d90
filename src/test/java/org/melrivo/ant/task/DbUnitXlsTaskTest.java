/*
 * Tests DbUnitXlsTask against an in-memory HSQLDB database. Before each test, CITY gets two rows
 * and PERSON gets three. The task then either exports every table to an .xls workbook, which the
 * test reads back with XlsDataSet, or loads a workbook into the database, which the test reads
 * back with SQL. After each test, SHUTDOWN discards the database so that the next @Before can
 * create the same tables again. A third case checks the BuildException text when the workbook is
 * missing.
 */
package org.melrivo.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.excel.XlsDataSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbUnitXlsTaskTest {

    /**
     * A mem: URL keeps the database only in memory, shared by the test's own connection and the
     * task's connection.
     */
    private static final String URL = "jdbc:hsqldb:mem:dbunitxls";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection connection;

    @Before
    public void createTables() throws SQLException {
        connection = DriverManager.getConnection( URL, "SA", "" );
        Statement statement = connection.createStatement();
        statement.execute( "CREATE TABLE city (id INT PRIMARY KEY, name VARCHAR(30))" );
        statement.execute( "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(30))" );
        insert( "city", 1, "Lisbon" );
        insert( "city", 2, "Oslo" );
        insert( "person", 1, "Ana" );
        insert( "person", 2, "Ola" );
        insert( "person", 3, "Eva" );
    }

    @After
    public void dropDatabase() throws SQLException {
        // Without this, the tables would survive into the next test and its CREATE TABLE would
        // fail.
        connection.createStatement().execute( "SHUTDOWN" );
    }

    @Test
    public void exportWritesEveryTable() throws Exception {
        File xls = folder.newFile( "export.xls" );
        run( xls, true );

        IDataSet dataSet = new XlsDataSet( xls );
        // HSQLDB stores unquoted identifiers in upper case, so the sheets are named CITY and
        // PERSON.
        assertEquals( new HashSet(Arrays.asList("CITY", "PERSON")),
            new HashSet(Arrays.asList(dataSet.getTableNames())) );
        assertEquals( 2, dataSet.getTable("CITY").getRowCount() );
        assertEquals( 3, dataSet.getTable("PERSON").getRowCount() );
        // Row index 2 is the third person row, Eva, inserted with id 3.
        assertEquals( "Eva", dataSet.getTable("PERSON").getValue(2, "NAME") );
        // The task has closed the workbook: no descriptor of this process still names it.
        for ( File descriptor : new File("/proc/self/fd").listFiles() ) {
            assertFalse( xls.getCanonicalPath().equals(descriptor.getCanonicalPath()) );
        }
    }

    @Test
    public void loadReplacesRowsOfWorkbookTablesOnly() throws Exception {
        // The workbook holds only a PERSON sheet with the single row 7 Ivo, and no CITY sheet.
        DefaultTable person = new DefaultTable( "PERSON", new Column[] {
            new Column("ID", DataType.INTEGER), new Column("NAME", DataType.VARCHAR)} );
        person.addRow( new Object[] {Integer.valueOf(7), "Ivo"} );
        File xls = folder.newFile( "load.xls" );
        OutputStream out = new FileOutputStream( xls );
        XlsDataSet.write( new DefaultDataSet(person), out );
        out.close();

        run( xls, false );

        // All three original person rows are gone and only the workbook's row remains, while city
        // is left as inserted.
        assertEquals( "7 Ivo;", rows("person") );
        assertEquals( "1 Lisbon;2 Oslo;", rows("city") );
    }

    @Test
    public void missingWorkbookFailsNamingTheException() {
        File xls = new File( folder.getRoot(), "missing.xls" );
        try {
            run( xls, false );
            fail( "BuildException expected" );
        } catch ( BuildException e ) {
            // The actual message is passed as the assertion text, so a failure shows what the task
            // reported.
            assertTrue( e.getMessage(), e.getMessage().startsWith(
                "Error refreshing database - java.io.FileNotFoundException: " + xls.getPath()) );
        }
    }

    private void run( File xls, boolean export ) {
        DbUnitXlsTask task = new DbUnitXlsTask();
        Project project = new Project();
        project.init();
        task.setProject( project );
        task.setUrl( URL );
        task.setDriver( "org.hsqldb.jdbc.JDBCDriver" );
        task.setUser( "SA" );
        task.setPassword( "" );
        // Tables created without a schema land in HSQLDB's default PUBLIC schema.
        task.setSchema( "public" );
        task.setXlsPath( xls.getPath() );
        // true exports the database into the file, false loads the file into the database.
        task.setExport( export );
        task.execute();
    }

    private void insert( String table, int id, String name ) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + table + " VALUES (?, ?)" );
        statement.setInt( 1, id );
        statement.setString( 2, name );
        statement.executeUpdate();
    }

    /**
     * Renders a table as "id name;" pairs in id order, for example "1 Lisbon;2 Oslo;" for city.
     */
    private String rows( String table ) throws SQLException {
        ResultSet resultSet = connection.createStatement().executeQuery(
            "SELECT id, name FROM " + table + " ORDER BY id" );
        StringBuilder rows = new StringBuilder();
        while ( resultSet.next() ) {
            rows.append( resultSet.getInt(1) ).append( ' ' ).append( resultSet.getString(2) ).append( ';' );
        }
        return rows.toString();
    }
}
