package com.fensafen.dcloud.sdk;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class EmojiMimeMulti {
	/**
	 * Either field may stay null after parsing; the getters turn null into "" and getMime fills in
	 * the missing side.
	 */
	private String mHtml = null;
	private String mPlain = null;

	EmojiMimeMulti(String html){
		mHtml = html;
		mPlain = EmojiConverter.html2plain(html);
	}

	/**
	 * Same as the three-argument form with plat and thisPlat both 0.
	 */
	EmojiMimeMulti(byte[] multi){
		parseMulti(multi, 0, 0);
	}

	EmojiMimeMulti(byte[] multi, int plat, int thisPlat){
		parseMulti(multi, plat, thisPlat);
	}

	/**
	 * Any exception during extraction is only printed, so whatever text was gathered before the
	 * failure is kept.
	 */
	private void parseMulti(byte[] multi, int plat, int thisPlat){
		Part part = new Part(multi);
		try {
			extractsHtmlAndPlain(part, plat, thisPlat);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e2){
			e2.printStackTrace();
		}

		if ( mHtml != null && mPlain == null ){
			mPlain = EmojiConverter.html2plain(mHtml);
		}else if ( mHtml == null && mPlain != null ){
			mHtml = EmojiConverter.plain2html(mPlain);
		}
	}

	public String getHtml(){
		if ( mHtml == null ){
			return "";
		}
		return mHtml;
	}

	public String getPlain(){
		if ( mPlain == null ){
			return "";
		}
		return mPlain;
	}

	/**
	 * Returns null only when both texts are null, since the third branch is reached only in that
	 * case.
	 */
	public byte[] getMime(){
		if ( mHtml != null && mPlain == null ){
			mPlain = EmojiConverter.html2plain(mHtml);
		}else if ( mHtml == null && mPlain != null ){
			mHtml = EmojiConverter.plain2html(mPlain);
		}else if ( mHtml == null || mPlain == null ){
			return null;
		}

		// Line breaks are removed so that each img tag can be matched as one contiguous string.
		String tmpHtml = mHtml.replace("\r\n", "");
		tmpHtml = tmpHtml.replace("\n", "");
		// One cid suffix is shared by every image of this message; the index prepended to it keeps
		// each image's Content-ID distinct.
		String cidBase = createContentsIdBase();
		String[] boundarys = createBoundaryBase();

		ArrayList<byte[]> b64data = new ArrayList<byte[]>();

		// inline base64 images become cid references
		{
			int pS = 0;
			int pE = 0;
			while ( pS >= 0 ){
				// Only tags whose src is the first attribute and is closed by `">` right after the
				// URI are matched; 32 is the length of this prefix, so the payload runs from there
				// to pE.
				pS = tmpHtml.indexOf("<img src=\"data:image/gif;base64,", pS);
				pE = tmpHtml.indexOf("\">", pS + 1);
				if ( pE < 0 ) break;
				if (pS >= 0 && pE > 0){
					byte[] b64 = Base64.decode(tmpHtml.substring(pS + 32, pE), Base64.DEFAULT);
					b64data.add(b64);
					// The replaced tag no longer matches the prefix, so searching again from the
					// same pS finds the next data image.
					tmpHtml = tmpHtml.substring(0, pS) + "<img src=\"cid:"+ (b64data.size() - 1) + cidBase +"\">" + tmpHtml.substring((pE + 2), tmpHtml.length());
				}
			}
		}
		// local file images become cid references
		{
			int pS = 0;
			int pE = 0;
			while ( pS >= 0 ){
				// Numbering continues from the data images because both loops append to b64data;
				// for example, two data images followed by one file image give cid indexes 0, 1
				// and 2.
				pS = tmpHtml.indexOf("<img src=\"file://", pS);
				pE = tmpHtml.indexOf("\">", pS + 1);
				if ( pE < 0 ) break;
				if (pS >= 0 && pE > 0){
					File file = new File(tmpHtml.substring(pS + 17, pE));
					if (file.exists() && file.isFile() && file.canRead()){
						byte[] b = getByteArrayFromFile (file);
						b64data.add(b);
						tmpHtml = tmpHtml.substring(0, pS) + "<img src=\"cid:"+ (b64data.size() - 1) + cidBase +"\">" + tmpHtml.substring((pE + 2), tmpHtml.length());
					}else{
						// An unreadable path is left in the HTML, and the search resumes past this
						// tag.
						pS = pE;
					}
				}
			}
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		this.writedata(os, "MIME-Version: 1.0\r\n");
		// The outer related part holds the alternative text parts first, followed by one inline
		// part per collected image.
		this.writedata(os, "Content-Type: multipart/related;boundary=\""+ boundarys[0] +"\"\r\n");
		this.writedata(os, "\r\n");

		this.writedata(os, "--"+boundarys[0]+"\r\n");
		this.writedata(os, "Content-Type: multipart/alternative;boundary=\""+ boundarys[1] +"\"\r\n");
		this.writedata(os, "\r\n");

		this.writedata(os, "--"+boundarys[1]+"\r\n");
		this.writedata(os, "Content-Type: text/plain; charset=\"iso-2022-jp\"\r\n");
		this.writedata(os, "Content-Transfer-Encoding: 7bit\r\n");
		this.writedata(os, "\r\n");

		this.writedata(os, mPlain, "7bit");
		this.writedata(os, "\r\n");
		this.writedata(os, "\r\n");

		this.writedata(os, "--"+boundarys[1]+"\r\n");
		this.writedata(os, "Content-Type: text/html; charset=\"iso-2022-jp\"\r\n");
		this.writedata(os, "Content-Transfer-Encoding: quoted-printable\r\n");
		this.writedata(os, "\r\n");
		// The HTML now refers to images only as cid:N plus the suffix, and these match the
		// Content-IDs written below.
		this.writedata(os, tmpHtml, "quoted-printable");
		this.writedata(os, "\r\n");
		this.writedata(os, "--"+boundarys[1]+"--\r\n");

		// Part i gets the Content-ID i+cidBase, which matches the cid:i reference inserted above;
		// every image is labelled image/gif, including those read from files.
		for (int i=0; i<b64data.size(); i++) {
			this.writedata(os, "\r\n");
			this.writedata(os, "--"+boundarys[0]+"\r\n");
			this.print_inline(os, "DCloud_" + i + ".gif", b64data.get(i), i + cidBase);
		}

		this.writedata(os, "--"+boundarys[0]+"--\r\n");
		return os.toByteArray();
	}

	/**
	 * Header lines are encoded with the platform default charset, unlike bodies, which go through
	 * the overload below.
	 */
	private void writedata(ByteArrayOutputStream baos, String text){
		try {
			baos.write(text.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the text to iso-2022-jp bytes and then applies the transfer encoding named by
	 * encoding while writing into baos.
	 */
	private void writedata(ByteArrayOutputStream baos, String text, String encoding){
		byte[] b = null;
		try {
			b = text.getBytes("iso-2022-jp");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if ( b != null ){
			OutputStream os = ImportJmMimeUtility.encode(baos, encoding);
			try {
				os.write(b);
				// Closing flushes the encoder. Even if that also closes baos,
				// ByteArrayOutputStream ignores close, so later writes still land.
				os.close();
				os = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// This close is reached only when the write or the first close threw.
			if (os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * dcloudId is written without angle brackets, and the header adds them around it.
	 */
	private void print_inline(ByteArrayOutputStream baos, String filename, byte[] base64, String dcloudId){
		this.writedata(baos, "Content-Type: image/gif; name=\""+ filename +"\"\r\n");
		this.writedata(baos, "Content-Transfer-Encoding: base64\r\n");
		this.writedata(baos, "Content-Disposition: inline; filename=" + filename +"\r\n");
		this.writedata(baos, "Content-ID: <" + dcloudId + ">\r\n");
		this.writedata(baos, "\r\n");

		OutputStream os = ImportJmMimeUtility.encode(baos, "base64");
		try {
			os.write(base64);
			os.close();
			os = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (os != null){
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.writedata(baos, "\r\n");
	}

	/**
	 * Reads the number of bytes that available() reports in a single read, and returns null if the
	 * file cannot be opened or read.
	 */
	public byte[] getByteArrayFromFile(File a_file) {
	       byte[] bb = null;
		   FileInputStream is = null;
		   try {
		    is = new FileInputStream(a_file);
		    bb = new byte[is.available()];
		    is.read(bb);
		    is.close();
		    is = null;
		   } catch (FileNotFoundException e) {
				e.printStackTrace();
		   } catch (IOException e1) {
				e1.printStackTrace();
		   }
		   if (is != null){
			   try {
				   is.close();
			   } catch (IOException e) {
					e.printStackTrace();
			   }
		   }
		   return bb;
		}

	private String[] createBoundaryBase()
	{
		String[] boudarys = new String[2];
		StringBuffer suffix = new StringBuffer();

		// Combines the hash of a new object with the current time so that the boundary is unlikely
		// to occur in the content. Both boundaries share this suffix and differ only in Part_0 and
		// Part_1.
		suffix.append(suffix.hashCode());
		suffix.append('.');
		suffix.append(System.currentTimeMillis());

		boudarys[0] = "----=_Part_0_" + suffix;
		boudarys[1] = "----=_Part_1_" + suffix;

		return boudarys;
	}

	private String createContentsIdBase()
	{
		long currentTime = System.currentTimeMillis();
		Date date = new Date( currentTime );
		DateFormat dateFormat = new SimpleDateFormat( ".yyyymmdd.hhmmss" );
		StringBuffer buf = new StringBuffer();
		buf.append( dateFormat.format(date) );
		buf.append("@emoji.example");

		return( buf.toString() );
	}

	/**
	 * Splits raw bytes into header text and body at the first blank line. When the header names a
	 * boundary, it recursively builds one child Part per section between delimiters.
	 */
	public class Part {
		String mHead = null;
		byte[] mBody = null;

		ArrayList<EmojiMimeMulti.Part> mPart = new ArrayList<EmojiMimeMulti.Part>();

		Part(byte[] raw){
			if ( raw != null ){

				int wCrlfPosition = 0;
				int max = raw.length - 4;
				{
					// find the blank line that ends the header
					boolean first = true;
					// first turns false at the first byte that does not start a CRLF, so a CRLF
					// pair at the very start of the data is not taken as the end of the header.
					for (int i=0; i<max; i++){
						if ( raw[i] == 0x0d && raw[i+1] == 0x0a ){
							i += 2;
							// For example, in "A: b\r\n\r\nbody" the CRLF at index 4 moves i to 6,
							// where a second CRLF sets wCrlfPosition to 8, so the body is "body".
							if ( raw[i] == 0x0d && raw[i+1] == 0x0a && !first ){
								wCrlfPosition = i + 2;
								break;
							}
						}else{
							first = false;
						}
					}
				}

				if ( wCrlfPosition >= 1 ){
					mHead = new String(raw, 0, wCrlfPosition);
					mBody = new byte[raw.length - wCrlfPosition];
					System.arraycopy(raw, wCrlfPosition, mBody, 0, mBody.length);

					String boundary = getHeaderParam("boundary");
					if ( boundary != null ){
						// The closing delimiter also matches "--"+boundary, so the loop stops once
						// the search reaches it.
						int last = searchData(mBody, "--" + boundary + "--", 0);
						ArrayList<Integer> positions = new ArrayList<Integer>();
						int p = -1;
						while (p != last){
							p = searchData(mBody, "--" + boundary, p+1);
							positions.add(p);
						}
						for (int i=0; i<positions.size()-1; i++){
							// Each section starts after "--", the boundary and a CRLF, and ends
							// just before the next delimiter. With boundary "b" and body
							// "--b\r\nX\r\n--b--", the positions are 0 and 8, which gives the 3
							// bytes "X\r\n".
							byte[] data = new byte[positions.get(i+1) - positions.get(i) - 2 - boundary.length() - 2];
							System.arraycopy(mBody, positions.get(i) + 2 + boundary.length() + 2, data, 0, data.length);
							mPart.add(new EmojiMimeMulti.Part(data));
						}
					}
				}
			}
		}

		/**
		 * A plain byte-by-byte scan from offset that returns the first index where the whole
		 * pattern fits and matches, or -1.
		 */
		private int searchData(byte[] body, String str, int offset){
			int ercode = -1;
			byte[] search = str.getBytes();
			for (int i=offset; i<body.length; i++){
				if ( body[i] == search[0] && search.length <= (body.length - i)){
					for (int j=0; j<search.length; j++){
						ercode = i;
						if ( body[i + j] != search[j] ){
							ercode = -1;
							break;
						}
					}
					if ( ercode != -1 ){
						break;
					}
				}
			}
			return ercode;
		}

		public EmojiMimeMulti.Part getChild(int index){
			return mPart.get(index);
		}

		public int getCount(){
			return mPart.size();
		}

		public byte[] getContentData(){
			return mBody;
		}

		/**
		 * Decodes through the stream named by Content-Transfer-Encoding, reading 1024 bytes at a
		 * time. Without that header it returns the raw body, and on any exception it returns null.
		 */
		public byte[] getContentDataDecoded(){
			byte[] decoded = null;
			try{
				String encoding = getHeaderParam("Content-Transfer-Encoding");
				if ( encoding != null ){
					InputStream is = ImportJmMimeUtility.decode(new ByteArrayInputStream(getContentData()), encoding);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] tmp = new byte[1024];
					while(true){
						int len = is.read(tmp);
						if ( len == -1 ){
							break;
						}
						bos.write(tmp, 0, len);
					}
					decoded = bos.toByteArray();
				}else{
					decoded = getContentData();
				}
			} catch (Exception e2){
				e2.printStackTrace();
			}
			return decoded;
		}

		/**
		 * Treats line breaks and ';' as separators and matches the first token whose start equals
		 * name, ignoring case. For the header `Content-Type:
		 * multipart/alternative;boundary="xyz"`, Content-Type yields "multipart/alternative" and
		 * boundary yields "xyz".
		 */
		public String getHeaderParam(String name){
			String result = null;
			String[] parts = mHead.replaceAll("\r|\n", ";").split(";");
			if ( name != null ){
				for ( String part : parts ){
					// Colons become '=' so that "Name: value" header lines and "key=value"
					// parameters are split the same way.
					part = part.replaceAll(":", "=");
					if ( part.trim().toLowerCase().startsWith(name.toLowerCase()) ){
						result = part.split("=", 2)[1].trim();
						if (result.startsWith("\"") && result.endsWith("\"") ){
							result = result.substring(1, result.length() - 1);
						}
						break;
					}
				}
			}else{
				// With a null name, the first token is returned, which is the first header line up
				// to its first ';'.
				result = parts[0];
			}
			return result;
		}
	}

	private void extractsHtmlAndPlain(Part iPart, int plat, int thisPlat) throws IOException {
	  String contentType = iPart.getHeaderParam("Content-Type");
	  // The three multipart types are handled identically: children are visited in order, so a
	  // later text part of the same type overwrites an earlier one.
	  if ( contentType.equalsIgnoreCase("multipart/mixed") ){
	    {
	      int count = iPart.getCount();
	      for (int i=0; i<count; i++) {
		    EmojiMimeMulti.Part bp;
		    bp = iPart.getChild(i);
	        extractsHtmlAndPlain(bp, plat, thisPlat);
	      }
	    }
	  }else if ( contentType.equalsIgnoreCase("multipart/alternative") ){
	    {
	      int count = iPart.getCount();
	      for (int i=0; i<count; i++) {
		    EmojiMimeMulti.Part bp;
		    bp = iPart.getChild(i);
	        extractsHtmlAndPlain(bp, plat, thisPlat);
	      }
	    }
	  }else if ( contentType.equalsIgnoreCase("multipart/related") ){
	    {
	      int count = iPart.getCount();
	      for (int i=0; i<count; i++) {
		    EmojiMimeMulti.Part bp;
		    bp = iPart.getChild(i);
	        extractsHtmlAndPlain(bp, plat, thisPlat);
	      }
	    }
	  }else {
		boolean isAttach = false;
		String cntid = null;
	    {
	      String dispoti = iPart.getHeaderParam("Content-Disposition");
	      if ( dispoti != null ){
	        isAttach = dispoti.equalsIgnoreCase("ATTACHMENT");
	      }
	      cntid = iPart.getHeaderParam("Content-ID");
	    }
	    // attachments without a Content-ID are skipped
	    if ( isAttach && cntid == null ){
	    }else{
	      // Attachments that have no Content-ID are skipped. Inline parts, and attachments that do
	      // have a Content-ID, fall through to the type checks.
	      if ( contentType.equalsIgnoreCase("text/plain") ){
		    mPlain = getBodyString(iPart, plat);
		    mPlain = ImportPgmEmoji4unicode.convert_to_Unicode(mPlain, plat, false, thisPlat);
		  }else if( contentType.equalsIgnoreCase("text/html") ){
		    mHtml = getBodyString(iPart, plat);
		    mHtml = ImportPgmEmoji4unicode.convert_to_Unicode(mHtml, plat, true, thisPlat);
		  }else if( contentType.equalsIgnoreCase("image/gif") && cntid != null ){
		    if ( cntid.startsWith("<") && cntid.endsWith(">") ){
		    	cntid = cntid.substring(1, cntid.length()-1);
		    }
		    String b64 = Base64.encodeToString(iPart.getContentDataDecoded(), Base64.DEFAULT);
		    // replaceAll treats the cid text as a regular expression, and every reference to this
		    // id is replaced with the part's decoded bytes, re-encoded as base64.
		    mHtml = mHtml.replaceAll("cid:" + cntid, "data:image/gif;base64," + b64);
		  }
		}
	  }
	}

	/**
	 * carrier is passed on to ImportPgmMimeUtility, which is used for iso-2022-jp bodies and, for
	 * carriers 2 and 3, for every charset.
	 */
	public static String getBodyString(Part iPart, int carrier) throws IOException
	  {
		String body ="";
	    String charset = iPart.getHeaderParam("charset");
	    // Parts without a charset parameter are read as us-ascii.
	    if ( charset == null ) charset = "us-ascii";
	    byte[] b = iPart.getContentDataDecoded ();
	    if ( charset.equalsIgnoreCase("iso-2022-jp") ){
	    	body = ImportPgmMimeUtility.decodeString(b, b.length, "iso-2022-jp", carrier);
	    }else{
	      if ( carrier == 3 || carrier == 2 )
	      {
	    	  body = ImportPgmMimeUtility.decodeString(b, b.length, charset, carrier);
	      }else{
	        // An unknown charset throws UnsupportedEncodingException here, which is an IOException
	        // that propagates to the caller.
	        body = new String(b, charset);
	      }
	    }
	    return body;
	  }
}
