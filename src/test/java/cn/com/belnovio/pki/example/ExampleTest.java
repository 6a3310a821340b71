/*
 * Runs Example.main with two messages while System.out is redirected into a buffer, then checks
 * the captured text for both decrypted messages and two successful verifications.
 */
package cn.com.belnovio.pki.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

    @Test
    public void printsEachMessageBackAndVerifies()
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;

        System.setOut(new PrintStream(out, true));
        try
        {
            Example.main(new String[]{ "first", "second" });
        }
        finally
        {
            // Restored in finally, so a failing main does not leave later output going into the
            // buffer.
            System.setOut(stdout);
        }

        String printed = out.toString();
        assertTrue(printed.contains("decrypted:  first\n"));
        assertTrue(printed.contains("decrypted:  second\n"));
        // matches needs the whole output to fit, so (?s) lets .* cross lines, and the group must
        // occur twice, ending on the final verifies line.
        assertTrue(printed.matches("(?s)(.*verifies:   true\n){2}"));
    }
}
