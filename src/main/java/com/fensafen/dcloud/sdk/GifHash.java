/*
 * Parses a GIF byte stream and collects a selected byte sequence, then returns its SHA-1 as
 * lowercase hex. The sequence holds each image descriptor, local color table and image data
 * sub-block, plus every graphics control extension, followed by the raw global color table bytes.
 * readHashData wraps the bytes in a Base64GifData cursor, and loadContents passes that one cursor
 * first to readHeader and then to readContents, so the header must be consumed before any block is
 * read. Any parse failure, including running past the end of the data, yields null.
 */
package com.fensafen.dcloud.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Computes a SHA-1 hash over the structural data of a GIF image
 */
class GifHash
{
	public static final int MINIMUM_DELAY = 100;
	public static final int MINIMUM_DELAY_FIRST = 1000;
	
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	
	public static String readHashData(String gifBase64Data)
	{
		// A malformed Base64 input makes Base64.decode throw before any parsing starts.
		byte[] gifData = Base64.decode(gifBase64Data, Base64.DEFAULT);
		return readHashData(gifData);
	}
	
	public static String readHashData(byte[] binData)
	{
		String hashDataStr = null;
		
		Base64GifData base64GifData = new Base64GifData(binData);
		// A null result here means the parse failed or produced no bytes, so the method returns
		// null rather than a hash.
		Byte[] hashBase = loadContents(base64GifData);
		byte[] baseData = null;
		
		if (hashBase != null)
		{
			// MessageDigest needs a primitive byte array, so the boxed bytes are copied one by
			// one.
			int datasize = hashBase.length;
			baseData = new byte[datasize];
			for (int i=0; i<datasize; i++)
			{
				baseData[i] = hashBase[i];
			}
		}
		
		if (baseData != null)
		{
			MessageDigest md;
			try
			{
				md = MessageDigest.getInstance("SHA1");
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException(e);
			}
			
			md.update(baseData);
			byte[] hashData = md.digest();
			int hashDataLen = hashData.length;
			hashDataStr = "";
			// Each digest byte becomes two hex digits, with a leading zero padded for values below
			// 16, so 0x0a gives "0a" and the 20-byte digest gives 40 characters.
			for (int i=0; i<hashDataLen; i++)
			{
				if ((hashData[i] & 0xff) < 16)
				{
					hashDataStr += "0";
				}
				hashDataStr += Integer.toHexString(hashData[i] & 0xff);
			}
		}
		
		return hashDataStr;
	}

	/**
	 * Load GIF data
	 * 
	 * @return the bytes to hash, or null on failure.
	 */
	private static Byte[] loadContents(Base64GifData gifData)
	{
		ArrayList<Byte> colorTable = new ArrayList<Byte>();
		
		Byte[] retVal = null;
		
		if (gifData != null)
		{
			try
			{
				GifFileHeaderInfo headerInfo = new GifFileHeaderInfo();
				// The global color table bytes go into colorTable rather than into the content
				// list, so they end up at the end of the hashed sequence.
				int result = readHeader(gifData, headerInfo, colorTable);
				if (result == STATUS_OK)
				{
					ArrayList<Byte> hashBase = readContents(gifData, headerInfo);
					// A stream that reaches the terminator without any collected block gives an
					// empty list and so a null result.
					if (hashBase != null && hashBase.size() > 0)
					{
						// colorTable stays empty when the header has no global color table flag.
						if (colorTable.size() > 0)
						{
							hashBase.addAll(colorTable);
						}
						retVal = hashBase.toArray(new Byte[0]);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			gifData.close();
		}
		
		return retVal;
	}

	private static int readHeader(Base64GifData gifData, GifFileHeaderInfo headerInfo, ArrayList<Byte> colorTable)
	{
		int result = STATUS_OK;
		String id = "";
		// The six bytes read here are the signature and version, and only the "GIF" prefix is
		// checked. None of the header bytes go into the hash.
		for (int i = 0; i < 6; i++)
		{
			id += (char) read(gifData);
		}
		if (!id.startsWith("GIF"))
		{
			result = STATUS_FORMAT_ERROR;
		}
		else
		{
			readLSD(gifData, headerInfo);
			if (headerInfo.gctFlag)
			{
				if (colorTable != null)
				{
					headerInfo.gct = readColorTable(gifData, headerInfo.gctSize, colorTable);
				}
				else
				{
					headerInfo.gct = readColorTable(gifData, headerInfo.gctSize);
				}
				// The table always has 256 slots, so any background index from 0 to 255 stays in
				// bounds.
				headerInfo.bgColor = headerInfo.gct[headerInfo.bgIndex];
			}
			else
			{
				headerInfo.gct = null;
			}
		}
		return result;
	}
	
	private static void readLSD(Base64GifData gifData, GifFileHeaderInfo headerInfo)
	{
		headerInfo.width = readShort(gifData);
		headerInfo.height = readShort(gifData);
		int packed = read(gifData);
		headerInfo.gctFlag = (packed & 0x80) != 0;
		// Example: low bits 3 give 2 << 3 = 16 colors, and the largest value, 7, gives 256.
		headerInfo.gctSize = 2 << (packed & 7);
		headerInfo.bgIndex = read(gifData);
		// This byte is the pixel aspect ratio, which is read only to advance the cursor.
		read(gifData);
	}
	
	/**
	 * Read color table as 3 bytes values.
	 */
	private static int[] readColorTable(Base64GifData gifData, int ncolors)
	{
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = gifData.read(c);
		// Base64GifData.read returns the full buffer length or throws, so this check passes
		// whenever the read succeeds.
		if (n >= nbytes)
		{
			tab = new int[256];
			for (int i = 0, j = 0; i < ncolors; )
			{
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				// Example: bytes 0x10, 0x20, 0x30 pack to 0xFF102030 as opaque ARGB.
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}
	
	/**
	 * Read color table as 3 bytes values, copying the raw bytes to dest.
	 */
	private static int[] readColorTable(Base64GifData gifData, int ncolors, ArrayList<Byte> dest)
	{
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = gifData.read(c);
		if (n >= nbytes)
		{
			tab = new int[256];
			for (int i = 0, j = 0; i < ncolors; )
			{
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		for (int i=0; i<n; i++)
		{
			dest.add(Byte.valueOf(c[i]));
		}
		return tab;
	}
	
	private static ArrayList<Byte> readContents(Base64GifData gifData, GifFileHeaderInfo headerInfo)
	{
		boolean done = false;
		BitmapContentsParams bmpParams = new BitmapContentsParams(headerInfo.width, headerInfo.height, headerInfo.bgColor);
		BlockData blockData = new BlockData();
		ArrayList<Byte> bArray = new ArrayList<Byte>();
		
		// Bytes that are neither a separator, an extension nor the terminator are passed over. If
		// no terminator appears, the reads run off the end and the exception ends the parse.
		while (!done)
		{
			int code = read(gifData);
			switch (code)
			{
			case 0x2C: // image separator
				{
					bArray.add(Byte.valueOf((byte) 0x2C));
					readBitmap(gifData, bmpParams, blockData, headerInfo.bgIndex, headerInfo.gct, bArray);
				}
				break;
			case 0x21: // extension
				switch (read(gifData))
				{
				case 0xf9: // graphics control extension
					{
						bArray.add(Byte.valueOf((byte) 0x21));
						bArray.add(Byte.valueOf((byte) 0xf9));
						skip(gifData, blockData, bArray);
					}
					break;
				default: // uninteresting extension
					// Extensions other than graphics control are consumed but never added to the
					// hashed bytes.
					skip(gifData, blockData);
				}
				break;
			case 0x3b: // terminator
				done = true;
				break;
			}
		}
		return bArray;
	}
	
	private static GifFrame readBitmap(Base64GifData gifData, BitmapContentsParams bmpParams, BlockData blockData, int bgIndex, int[] gct, ArrayList<Byte> dest)
	{
		// (sub)image position & size
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		// These eight bytes are the left, top, width and height fields, each 16 bits
		// little-endian, copied unparsed.
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		
		int packed = read(gifData);
		dest.add(Byte.valueOf((byte) (packed & 0xFF)));
		
		boolean lctFlag = (packed & 0x80) != 0;
		// This equals 2 << (packed & 7), so 0 gives 2 colors and 7 gives 256.
		int lctSize = (int) Math.pow(2, (packed & 0x07) + 1);
		
		if (lctFlag)
		{
			int[] lct = readColorTable(gifData, lctSize, dest);
			bmpParams.act = lct;
		}
		else
		{
			bmpParams.act = gct;
			if (bgIndex == bmpParams.transIndex)
			{
				bmpParams.bgColor = 0;
			}
		}
		
		// This byte is the LZW minimum code size that comes before the image data sub-blocks.
		dest.add(Byte.valueOf((byte) (read(gifData) & 0xFF)));
		
		skip(gifData, blockData, dest);
		
		return null;
	}

	private static void skip(Base64GifData gifData, BlockData blockData)
	{
		do
		{
			readBlock(gifData, blockData);
		}
		while (blockData.blockSize > 0);
	}
	
	/**
	 * The zero-length terminator block is also appended, so sizes 4 then 0 add the bytes 4, four
	 * data bytes and 0 to dest.
	 */
	private static void skip(Base64GifData gifData, BlockData blockData, ArrayList<Byte> dest)
	{
		do
		{
			readBlock(gifData, blockData, dest);
		}
		while (blockData.blockSize > 0);
	}

	private static int readBlock(Base64GifData gifData, BlockData blockData)
	{
		int blockSize = read(gifData);
		blockData.blockSize = blockSize;
		int n = 0;
		if (blockSize > 0)
		{
			int count = 0;
			while (n < blockSize)
			{
				// The 256-byte block buffer fits the largest size one length byte can give, which
				// is 255.
				count = gifData.read(blockData.block, n, blockSize - n);
				if (count == -1)
				{
					break;
				}
				n += count;
			}
		}
		return n;
	}

	private static int readBlock(Base64GifData gifData, BlockData blockData, ArrayList<Byte> dest)
	{
		int blockSize = read(gifData);
		// The length byte goes in before the data, so the hash includes the sub-block boundaries.
		dest.add(Byte.valueOf((byte) (blockSize & 0xFF)));
		blockData.blockSize = blockSize;
		int n = 0;
		if (blockSize > 0)
		{
			int count = 0;
			while (n < blockSize)
			{
				count = gifData.read(blockData.block, n, blockSize - n);
				if (count == -1)
				{
					break;
				}
				for (int i=0; i<count; i++)
				{
					dest.add(Byte.valueOf(blockData.block[n+i]));
				}
				n += count;
			}
		}
		return n;
	}

	private static int readShort(Base64GifData gifData)
	{
		// read 16-bit value, LSB first
		return read(gifData) | (read(gifData) << 8);
	}
	
	private static int read(Base64GifData gifData)
	{
		return gifData.read();
	}

	private static class BlockData
	{
		/**
		 * The 256-byte block buffer is reused for every sub-block.
		 */
		public byte[] block = new byte[256]; // current data block
		public int blockSize = 0; // block size

	}

	private static class GifFileHeaderInfo
	{
		public int width, height; // screen dimensions
		public boolean gctFlag; // global color table used
		public int gctSize; // size of global color table
		public int bgIndex; // background color index
		public int bgColor; // background color
		public int[] gct; // global color table

	}
	
	private static class BitmapContentsParams
	{
		public int ix, iy, iw, ih; // current image rectangle
		public int lrx, lry, lrw, lrh;
		public Bitmap image; // current frame
		public Bitmap lastBitmap; // previous frame
		public byte[] pixels; // frame pixels
		public int width, height; // frame dimensions
		public int dispose = 0; // disposal method
		public int lastDispose = 0;
		public boolean transparency = false; // use transparent color
		public int delay = 0; // delay in milliseconds
		public int transIndex; // transparent color index
		public int[] act; // current color table
		public int bgColor; // background color
		public int lastBgColor; // previous bg color

		public BitmapContentsParams(int w, int h, int bc)
		{
			width = w;
			height = h;
			bgColor = bc;
		}
	}
	
	private static class GifFrame
	{
		public Bitmap image;
		public int delay;

		public GifFrame(Bitmap im, int del)
		{
			image = im;
			delay = del;
		}
	}
	
	private static class Base64GifData
	{
		private ByteBuffer mByteBuffer;
		
		public Base64GifData(byte[] byteArray)
		{
			mByteBuffer = ByteBuffer.wrap(byteArray);
			((Buffer) mByteBuffer).position(0);
		}
		
		public int read()
		{
			// The mask maps a signed byte to 0..255. ByteBuffer.get throws
			// BufferUnderflowException once no bytes remain.
			return ((int) mByteBuffer.get()) & 0xFF;
		}
		
		public int read(byte[] buffer, int offset, int length)
		{
			mByteBuffer.get(buffer, offset, length);
			return length;
		}
		
		public int read(byte[] buffer)
		{
			mByteBuffer.get(buffer);
			return buffer.length;
		}
		
		public void close()
		{
			((Buffer) mByteBuffer).clear();
		}
	}
}
