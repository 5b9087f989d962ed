/*
 * Checks Base64Encoder.encode on inputs of one, two and three bytes: one byte gets two '=' signs,
 * two bytes get one, three bytes none.
 */
package pt.torvelio.dashboards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64EncoderTest {
    @Test
    public void padsShortLastGroup() {
        assertEquals("TQ==", Base64Encoder.encode("M".getBytes()));
        assertEquals("TWE=", Base64Encoder.encode("Ma".getBytes()));
        assertEquals("TWFu", Base64Encoder.encode("Man".getBytes()));
    }
}
