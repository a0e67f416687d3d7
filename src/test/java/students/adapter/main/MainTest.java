/*
 * Drives Main end to end: each test writes a statement into StatementSQLInput.txt, calls
 * Main.main, then reads the three files Main leaves under SQLResults and, where data may change,
 * reads the table back through its own connection. setUp resets ids 900 to 999 to two known rows
 * before every test, so tests touch only that range and need no order among themselves. The
 * expected files pin down how Main reports outcomes: status 0 on success, +100 before 0 when a
 * select finds nothing, and the server's error code on failure.
 */
package students.adapter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs Main as the program does, in the test run's working folder (target/run), against the
 * studenti database that .ci/run prepares.
 */
public class MainTest {
    private Connection connection;
    
    @Before
    public void setUp() throws SQLException {
        // This connection is separate from Main's; the tests use it only to seed rows and to check
        // what Main's statements left behind.
        connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/studenti?useSSL=false", "root", "YOUR_DB_PASSWORD");
        // Clearing the whole range also removes 903 from the insert test, so that test does not
        // hit a duplicate key when it runs again.
        PreparedStatement delete = connection.prepareStatement("DELETE FROM studenti WHERE id BETWEEN ? AND ?");
        delete.setInt(1, 900);
        delete.setInt(2, 999);
        delete.executeUpdate();
        PreparedStatement insert = connection.prepareStatement("INSERT INTO studenti (id, nume) VALUES (?, ?)");
        insert.setInt(1, 901);
        insert.setString(2, "Ion");
        insert.executeUpdate();
        insert.setInt(1, 902);
        insert.setString(2, "Maria");
        insert.executeUpdate();
    }
    
    private void run(String input) throws Exception {
        // The file is created or emptied, and the relative path resolves against the working
        // folder, where Main looks for it.
        Files.write(Paths.get("StatementSQLInput.txt"), input.getBytes(StandardCharsets.UTF_8));
        Main.main(new String[0]);
    }
    
    private List<String> result(String fileName) throws IOException {
        return Files.readAllLines(Paths.get("SQLResults", fileName));
    }
    
    private String nameOf(int id) throws SQLException {
        PreparedStatement select = connection.prepareStatement("SELECT nume FROM studenti WHERE id = ?");
        select.setInt(1, id);
        ResultSet rset = select.executeQuery();
        // A null result means no row has that id.
        return rset.next() ? rset.getString(1) : null;
    }
    
    @Test
    public void selectWritesPaddedRowsFromTheFirstLineOnly() throws Exception {
        run("select id, nume from studenti where id > 900 order by id\nthis line is not read\n");
        // INT has display size 11, VARCHAR(10) has 10
        assertEquals("[901        Ion       , 902        Maria     ]", result("SelectResult.txt").toString());
        assertEquals("Connected successfully to students DB", result("SQLErr.txt").get(0));
        assertEquals("[0]", result("SQLSta.txt").toString());
        
        // Only this run's single row is expected, which shows that each run rewrites
        // SelectResult.txt. The NULL column is written as the text null.
        run("SELECT nume, NULL FROM studenti WHERE id = 901");
        assertEquals("[Ion       null]", result("SelectResult.txt").toString());
    }
    
    @Test
    public void selectWithoutRowsWritesPlus100() throws Exception {
        run("SELECT nume FROM studenti WHERE id = 999");
        assertTrue(result("SelectResult.txt").isEmpty());
        // When a select finds no rows, +100 comes before the closing 0.
        assertEquals("[+100, 0]", result("SQLSta.txt").toString());
    }
    
    @Test
    public void insertIsCommittedWithSingleQuotesAsText() throws Exception {
        // The keyword in mixed case is still treated as an insert.
        run("Insert INTO studenti (id, nume) VALUES (903, 'Ana')");
        assertEquals("Ana", nameOf(903));
        assertEquals("[0]", result("SQLSta.txt").toString());
    }
    
    @Test
    public void refusedStatementsWriteTheirErrorCode() throws Exception {
        run("SELECT * FROM no_such_table");
        assertEquals("[Connected successfully to students DB, "
                + "SQL Error Message = Table 'studenti.no_such_table' doesn't exist, SQL Error Code = 1146]",
                result("SQLErr.txt").toString());
        assertEquals("[1146]", result("SQLSta.txt").toString());
        
        run("INSERT INTO studenti (id, nume) VALUES (901, 'Dan')");
        // Index 2 is the third line, after the connect line and the separate message line.
        assertEquals("SQL Error Code = 1062", result("SQLErr.txt").get(2));
        assertEquals("[1062]", result("SQLSta.txt").toString());
        // The refused insert left the existing row unchanged.
        assertEquals("Ion", nameOf(901));
    }
    
    @Test
    public void missingDriverStopsBeforeTheStatement() throws Exception {
        Files.write(Paths.get("StatementSQLInput.txt"), "SELECT nume FROM studenti".getBytes(StandardCharsets.UTF_8));
        // Main and its writer alone, without the JDBC driver
        URL classes = Main.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent of the system loader does not see the classpath, so the driver is missing
        // while Main's own classes still load.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getSystemClassLoader().getParent());
        loader.loadClass(Main.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        assertTrue(result("SQLSta.txt").isEmpty());
    }
    
    @Test
    public void otherStatementsAndEmptyInputRunNothing() throws Exception {
        run("DELETE FROM studenti WHERE id = 901");
        // A delete is not executed, yet the status is still 0.
        assertEquals("Ion", nameOf(901));
        assertEquals("[0]", result("SQLSta.txt").toString());
        
        run("");
        assertEquals("[0]", result("SQLSta.txt").toString());
        // Empty input writes no error line.
        assertFalse(result("SQLErr.txt").toString().contains("Error"));
    }
}
