/*
 * Runs the example's main with System.out redirected into a buffer, then checks the printed lines.
 */
package fr.brinelix.natorb.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NatOrbExampleTest {

    @Test
    public void exampleWritesAndReadsItsRows() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block restores the real output stream even if main throws; printing and
        // decoding both use UTF-8.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            NatOrbExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // Only Pen and Notebook cost more than 1, and sorting by name puts Notebook first; Eraser
        // counts only toward the total of 3.
        assertTrue(text, text.contains("Read 2 Notebook at 4.0\nRead 1 Pen at 1.5\n"));
        assertTrue(text, text.contains("Items costing more than 1: 2 of 3"));
    }
}
