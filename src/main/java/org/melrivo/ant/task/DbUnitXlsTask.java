/*
 * Copies database contents to or from an Excel workbook through DbUnit. execute opens a JDBC
 * connection from the configured driver class, URL and credentials, and wraps it in a DbUnit
 * connection for the upper-cased schema. With export set, every table is written to xlsPath.
 * Otherwise the workbook is read and its tables replace the database contents. Any exception
 * becomes a BuildException.
 */
package org.melrivo.ant.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.excel.XlsDataSet;
import org.dbunit.operation.DatabaseOperation;

public class DbUnitXlsTask extends Task {

    private String url;
    private String driver;
    private String user;
    private String password;
    private String schema;
    private String xlsPath;
    /**
     * False by default, so the task imports the workbook into the database unless export is set.
     */
    private boolean export = false;

    public void execute() throws BuildException {
        try {
            // Loading the driver class lets it register with DriverManager before getConnection is
            // called.
            Class.forName( driver );
            Connection jdbcConnection = DriverManager.getConnection(
                url, user, password );
            IDatabaseConnection connection = new DatabaseConnection(
                jdbcConnection, schema == null ? null : schema.toUpperCase() );

            if ( export ) {
                log( "Exporting entire database at URL '" + url +
                    "' to file '" + xlsPath + "'", Project.MSG_INFO );
                IDataSet dataSet = connection.createDataSet();
                OutputStream outStream = new BufferedOutputStream(
                    new FileOutputStream(new File(xlsPath)) );
                XlsDataSet.write( dataSet, outStream );
                // Closing the buffered stream flushes the last bytes of the workbook to the file.
                outStream.close();
            } else {
                IDataSet dataSet = new XlsDataSet( new BufferedInputStream(
                    new FileInputStream(new File(xlsPath))) );
                log( "Executing operation 'CLEAN_INSERT' at URL '"
                    + url + "' with file '" + xlsPath + "'", Project.MSG_INFO );
                // CLEAN_INSERT deletes all rows from each table named in the workbook, then
                // inserts the workbook's rows.
                DatabaseOperation.CLEAN_INSERT.execute( connection, dataSet );
            }
            connection.close();
            super.execute();
        } catch ( Exception e ) {
            // Any failure stops the build; the message names the exception class and its message.
            throw new BuildException( "Error refreshing database - " +
                e.getClass().getName() + ": " + e.getLocalizedMessage(), e );
        }
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setDriver( String driver ) {
        this.driver = driver;
    }

    public void setUser( String user ) {
        this.user = user;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    public void setSchema( String schema ) {
        this.schema = schema;
    }

    public void setXlsPath( String xlsPath ) {
        this.xlsPath = xlsPath;
    }

    public void setExport( boolean export ) {
        this.export = export;
    }
}
