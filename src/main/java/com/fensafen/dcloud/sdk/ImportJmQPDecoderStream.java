package com.fensafen.dcloud.sdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * This class implements a quoted printable decoding stream. It is implemented as an 
 * InputStream, so that applications can decode data while reading it.
 */

class ImportJmQPDecoderStream extends FilterInputStream {

    /*
     * WARNING : the 'pushback' buffer use by this class is 2  bytes long,
     * since the maximum number of bytes pushed back is 2 bytes :
     * - only 1 byte pushback for checking during soft CRLFs ( "=\r\n")
     * - only 2 byte pushback for invalid encoded sequences.
     * => these are the only 2 cases where the read(byte) operation calls the unread(byte) operation.
     */

protected byte[] ba = new byte[2];
/**
 * Number of spaces already read ahead and still owed to the caller.
 */
protected int spaces = 0;

/**
 * Create a QPDecoderStream reading from the given stream.
 *
 * @param in        the InputStream to read from
 */
public ImportJmQPDecoderStream(InputStream in) {
	// wrapped in a PushbackInputStream because bytes have to be
	// pushed back during decoding
	super(new PushbackInputStream(in, 2));
}

/**
 * Read the next decoded byte from this input stream. The byte
 * is returned as an int in the range <code>0</code> to
 * <code>255</code>. If no byte is available because the end of
 * the stream has been reached, the value <code>-1</code> is returned.
 * This method blocks until input data is available, the end of the
 * stream is detected, or an exception is thrown.
 *
 * @return     next byte of data, or <code>-1</code> if the end of the stream is reached.
 * @exception  IOException if some I/O error occurs.
 */
public int read() throws IOException {
  if (spaces > 0) {
    // return a saved space character
    spaces--;
    return ' ';
  }
	
  int c = in.read();
	
  // For "a   b", the first space is returned now, two are saved, and 'b' is pushed back.
  if (c == ' ') {
    // space.  Could be trailing LWSP or just a normal space.
    // Start counting spaces.
    while (true) {
      c = in.read();
      if (c == ' ')
	spaces++;
      else
	break;
    }
    // The CR, LF or -1 that ended the run is returned in place of the spaces, so trailing
    // whitespace is dropped.
    if (c == '\r' || c == '\n' || c == -1) {
      // if at the end of the line, all the spaces we've seen
      // have been part of LWSP and are discarded
      spaces = 0;
    } else {
      // in the middle of the line, save any spaces we've read.
      // we will return one for this call and count down until
      // they're all used up.
      ((PushbackInputStream)in).unread(c);
      c = ' ';
    }
  } else if (c == '=') {
    // QP Encoded atom. Decode the next two bytes
    int a = in.read();
		
    // Soft line breaks are consumed by recursion, so each one costs a stack frame.
    if (a == '\n') { 
      // soft linebreak (LF). Try again.
      c = read();
    } else if (a == '\r') {
      int b = in.read();
      if (b != '\n' && b != -1) {
	((PushbackInputStream)in).unread(b);
      }
      // both CR and CRLF are treated as soft linebreaks. Try again.
      c = read();
    } else if (a == -1) {
      // End of stream
      c = -1;
    } else {					  
      // The next byte (a) should be the first digit of
      // a two digit hexadecimal number ..
      ba[0] = (byte)a;
      int b = in.read();
      ba[1] = (byte)b;
      try {
	// For example, "=3D" decodes to 0x3D. On failure c stays '=' and both bytes are pushed back to
	// be read again as plain data, which is why the pushback buffer holds two bytes.
	c = ImportJmASCIIUtility.parseInt(ba, 0, 2, 16);
      } catch (NumberFormatException e) {
	// Invalid encoding: return '=' and push the two bytes back
	((PushbackInputStream)in).unread(ba, 0, b == -1 ? 1 : 2);
      }

    }
  }

  return c;
}

/**
 * Read decoded bytes into an array of bytes.
 *
 * @param buf   the buffer into which the data is read.
 * @param off   The start offset of the data.
 * @param len   The maximum number of bytes to read.
 * @return      The actual number of byte read, or -1 on the end of the stream.
 * @exception  IOException on I/O errors.
 */
public int read(byte[] buf, int off, int len) throws IOException {
  int i, c;
  for (i = 0; i < len; i++) {
    // Reading stops at end of stream. -1 is returned only if nothing was read; len 0 returns 0.
    if ((c = read()) == -1) {
      if (i == 0)
	i = -1;
      break;
    }
    buf[off + i] = (byte) c;
  }
  return i;
}

/**
 * QP Streams do not support mark().
 * @return false
 */
public boolean markSupported() {
  // There is no mark or reset, since the saved-space count and pushed-back bytes would not be
  // restored.
  return false;
}

public int available() throws IOException {
  // This counts undecoded bytes in the wrapped stream, so it can differ from the decoded bytes
  // still to come, and saved spaces are not included.
  return in.available();
}
}
