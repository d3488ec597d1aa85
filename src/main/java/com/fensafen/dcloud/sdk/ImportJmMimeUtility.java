package com.fensafen.dcloud.sdk;

import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * MIME transfer encodings: quoted-printable is read through ImportJmQPDecoderStream, the others
 * are handed on to JavaMail's MimeUtility.
 */
class ImportJmMimeUtility {

    static InputStream decode(InputStream is, String encoding) throws MessagingException {
        if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new ImportJmQPDecoderStream(is);
        }
        return MimeUtility.decode(is, encoding);
    }

    static OutputStream encode(OutputStream os, String encoding) {
        try {
            return MimeUtility.encode(os, encoding);
        } catch (MessagingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
