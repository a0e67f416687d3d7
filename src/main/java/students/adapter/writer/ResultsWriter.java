package students.adapter.writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ResultsWriter {
    private PrintStream out;
    
    public static void createOutputDirectory(String dirName){
        new File(dirName).mkdir();
    }
    
    /**
     * Opens the file, created or emptied; each line is flushed as soon as it is written.
     */
    public ResultsWriter(String fileName) throws FileNotFoundException {
        out = new PrintStream(new FileOutputStream(fileName), true);
    }
    
    public void writeline(String line){
        out.println(line);
    }
    
    public void close(){
        out.close();
    }
}
