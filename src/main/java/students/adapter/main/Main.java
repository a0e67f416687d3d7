/*
 * Runs one SQL statement, read from the first line of a text file, against a local MySQL database
 * and writes the outcome to three files under SQLResults. main creates the writers, then
 * connectToDb opens a connection with auto-commit off. The statement's first word selects SELECT
 * or INSERT processing; any other word runs nothing. Every failing step clears the shared flag
 * prgStatusOK. main checks it after connecting, and at the end writes "0" to the status file only
 * if it is still set.
 */
package students.adapter.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import students.adapter.writer.ResultsWriter;

public class Main {
    private static Statement stmtSelect = null;
    private static ResultSet rset = null;
    /**
     * Set by connectToDb, used by both processing methods, closed at the end of main.
     */
    private static Connection connection = null;
    
    private static String sqlStatementFF = "";
    private static String sqlStatementType = "";
    private static final String IN_SQL_STATEMENT_FILE = "StatementSQLInput.txt";
    
    private static final String SQL_SELECT_KEYWORD = "SELECT";
    private static final String SQL_INSERT_KEYWORD = "INSERT";
    
    /**
     * selectResult gets one line per fetched row, sqlErr gets messages, and sqlStatus gets codes:
     * "0", an SQL error code or "+100".
     */
    private static ResultsWriter selectResult, sqlErr, sqlStatus;
    
    private static boolean prgStatusOK;
    
    public static void main (String args[]){
        //variabila in care se memoreaza daca s-a efectuat operatia cu succes
        prgStatusOK = true;
        
        //output writers
        ResultsWriter.createOutputDirectory("SQLResults");
        try{
            selectResult =  new ResultsWriter("SQLResults/SelectResult.txt");
            sqlErr = new ResultsWriter("SQLResults/SQLErr.txt");
            sqlStatus = new ResultsWriter("SQLResults/SQLSta.txt");
        }
        catch(FileNotFoundException fNfE){
            // Stopping here matters because connectToDb reports its errors through these writers.
            prgStatusOK = false;
            System.err.println("Out files error!");
            return;
        }
        
        //deschiderea unui canal de comunicare cu SGBD-ul
        connectToDb();
        
        //se verifica daca operatia de conectare s-a efectuat corect
        if (prgStatusOK == false)
            return;
        
        //citirea din fisier a astringului SQL
        try{
            FileInputStream file = new FileInputStream(new File(IN_SQL_STATEMENT_FILE));
            BufferedReader reader = new BufferedReader(new InputStreamReader(file));
            // Only the first line is used. readLine gives null for an empty file, and a missing
            // file leaves the initial "".
            sqlStatementFF = reader.readLine();
            file.close();
        }catch(FileNotFoundException fNfE){
            System.err.println("Input file does not exist!");
        }
        catch(IOException e){
            System.err.println("Error reading the input file!");
        }
        
        //fisier gol: se continua cu un statement vid
        if (sqlStatementFF == null)
            sqlStatementFF = "";
        
        //determinarea tipului de statement SQL
        sqlStatementFF = sqlStatementFF.replace("'", "\"");
        // Splits on single spaces, so "select * from t" gives "select", which matches after
        // toUpperCase. A leading space gives an empty first word, and then neither branch runs.
        sqlStatementType = (sqlStatementFF.split(" "))[0];
        
        System.out.println(sqlStatementFF);
        
        //procesarea statement-ului SQL
        if (sqlStatementType.toUpperCase().equals(SQL_SELECT_KEYWORD)){
            processSelectStmt(sqlStatementFF);
        }
        else
            if (sqlStatementType.toUpperCase().equals(SQL_INSERT_KEYWORD)){
                processInsertStmt(sqlStatementFF);
            }
        
        //notificarea procesarii corecte a intregului program
        if (prgStatusOK == false){
            System.err.println("Sorry. Something went wrong :(");
        }
        else{
            System.out.println("Done. Statement processed successfully.");
            // A SELECT that fetched nothing has already written "+100", so its status file ends
            // with "+100" then "0".
            sqlStatus.writeline("0");
        }
        
        //eliberarea tuturor resurselor externe folosite
        selectResult.close();
        sqlErr.close();
        sqlStatus.close();
        try{
            // Reaching this point means connectToDb succeeded, so connection is not null here.
            connection.close();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection; a missing driver or an SQL failure sets prgStatusOK to false, which stops main.
     */
    private static void connectToDb() {
        String jdbcClassName = "com.mysql.jdbc.Driver";
        String url = "jdbc:mysql://localhost:3306/studenti?useSSL=false";
        String user = "root";
        String password = "YOUR_DB_PASSWORD";
        
        try {
            // Loading the driver class lets DriverManager find it for the URL below.
            Class.forName(jdbcClassName);
            connection = DriverManager.getConnection(url, user, password);
        } catch (ClassNotFoundException e) {
            prgStatusOK = false;
            e.printStackTrace();
        } catch (SQLException e) {
            prgStatusOK = false;
            sqlErr.writeline("SQL Error Message = " + e.getMessage());
            sqlErr.writeline("SQL Error Code = " + e.getErrorCode());
            sqlStatus.writeline(String.valueOf(e.getErrorCode()));
        }
        finally{
            // Runs on both paths. connection is non-null only when getConnection succeeded.
            if (connection != null){ 
                System.out.println("Connected successfully.");
                sqlErr.writeline("Connected successfully to students DB");
                try{
                    // With auto-commit off, an INSERT takes effect only through the explicit
                    // commit in processInsertStmt.
                    connection.setAutoCommit(false);
                }
                catch(SQLException e){
                    System.out.println("setAutoCommit is wrong!");
                    e.printStackTrace();
                }
            }
        }
    }

    private static void processInsertStmt(String sqlStatement) {
        try{
            // The whole statement text is prepared as is, with no parameters bound.
            PreparedStatement preparedStatement = connection.prepareStatement(sqlStatement);
            preparedStatement.executeUpdate();
            // Without this commit the inserted rows would stay uncommitted, because auto-commit is
            // off.
            connection.commit();
        }
        catch(SQLException e){
            // The error code goes to the status file instead of "0", and the cleared flag makes
            // main print the failure message.
            prgStatusOK = false;
            sqlErr.writeline("SQL Error Message = " + e.getMessage());
            sqlErr.writeline("SQL Error Code = " + e.getErrorCode());
            sqlStatus.writeline(String.valueOf(e.getErrorCode()));
        }
    }

    public static void processSelectStmt(String sqlStatement) {
        try {
            stmtSelect = connection.createStatement();
            rset = stmtSelect.executeQuery(sqlStatement);
            // Any SQLException thrown while reading rows is reported by the catch below, the same
            // way as a failed query.
            printResultSet(rset);
        } catch (SQLException e) {
            prgStatusOK = false;
            sqlErr.writeline("SQL Error Message = " + e.getMessage());
            sqlErr.writeline("SQL Error Code = " + e.getErrorCode());
            sqlStatus.writeline(String.valueOf(e.getErrorCode()));
        }
    }

    public static void printResultSet(ResultSet rset) throws SQLException {
        int maxSizeOfCol = 0;
        int rowsFetched = 0;

        // Each row becomes one fixed-width line in the select result file.
        while (rset.next()) {
            rowsFetched++;
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++) {
                // String.valueOf turns an SQL NULL into "null", length 4, matching what append
                // writes on the next line.
                int sizeOfCurString = String.valueOf(rset.getString(i)).length();
                sb.append(rset.getString(i));

                maxSizeOfCol = rset.getMetaData().getColumnDisplaySize(i);
                // Pads to the column's display size. For a size of 10, "Ion" (length 3) gets j =
                // 3..9, seven spaces, for width 10. Longer values are neither padded nor cut.
                for (int j = sizeOfCurString; j <= maxSizeOfCol - 1; j++) {
                    sb.append(" ");
                }
            }
            selectResult.writeline(sb.toString());
        }
        // SQLCODE +100 means no rows were fetched. It is written as a status, not as an error.
        if (rowsFetched == 0) {
            System.out.println("Warning: Nothing fetched! SQLCode = +100");
            sqlStatus.writeline("+100");
        }
    }
}
