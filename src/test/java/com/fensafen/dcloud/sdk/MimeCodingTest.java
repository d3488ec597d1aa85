package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class MimeCodingTest {

    @Test
    public void quotedPrintableBodyDecodesToOriginalBytes() throws Exception {
        byte[] original = "\u3053\u3093\u306b\u3061\u306f, deco!".getBytes("ISO-2022-JP");
        StringBuilder qp = new StringBuilder();
        for (int i = 0; i < original.length; i++) {
            int b = original[i] & 0xff;
            if (b >= 33 && b <= 126 && b != '=') {
                qp.append((char) b);
            } else {
                qp.append(String.format("=%02X", b));
            }
            if (i % 10 == 9) {
                qp.append("=\r\n");
            }
        }
        InputStream in = ImportJmMimeUtility.decode(
                new ByteArrayInputStream(qp.toString().getBytes("US-ASCII")), "quoted-printable");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        assertArrayEquals(original, out.toByteArray());
    }
}
