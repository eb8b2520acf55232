/*
 * Runs SDFTest.main with standard output captured and checks the printed log. No line may carry
 * the ---------> failure marker, and exactly 23 steps must report OK. Two known output values must
 * also appear.
 */
package com.rentetia.test;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class SDFTestTest {

    @Test
    void mainRunsEveryStepWithoutAFailureLine() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SDFTest.main(new String[0]);
        } finally {
            // Restores the real standard output even if main throws.
            System.setOut(stdout);
        }
        String out = buf.toString("UTF-8");
        assertFalse(out.contains("---------->"), out);
        assertEquals(23, out.split(" OK").length - 1, out);
        assertTrue(out.contains("SDF_InternalDecrypt_ECC Data=12341234123412341234123412341234"), out);
        // Builds a string of 64 'a' characters to match the expected outTmp value.
        assertTrue(out.contains("outTmp:" + new String(new char[64]).replace('\0', 'a')), out);
    }
}
