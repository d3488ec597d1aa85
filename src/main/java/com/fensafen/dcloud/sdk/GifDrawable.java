/*
 * Decodes GIF bytes into animation frames and draws them as an Android Drawable. setGifImage first
 * decodes a still Bitmap through BitmapFactory to size the drawable and show something at once,
 * then hands the raw bytes to one static GifDecodeTask shared by all instances. That background
 * task parses the GIF stream itself (header, color tables, extensions, LZW image data) into a
 * Vector of full-canvas GifFrame bitmaps while holding the vector's lock, then calls setGifFrames
 * so draw switches from the still to cycling frames by their delays. Requests are keyed per
 * drawable so only the newest one of each drawable is kept, and recycle stops the shared task.
 */
package com.fensafen.dcloud.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * GifDrawable
 */
class GifDrawable extends Drawable {

	/**
	 * 最小表示間隔
	 */
	public static final int MINIMUM_DELAY = 100;
	/**
	 * リクエスト作成時の待ち時間
	 */
	private static final int WAIT_NEXT_CREATE_REQUEST = 10;
	/**
	 * デコードタスクの次のリクエスト待ち時間
	 */
	private static final int WAIT_NEXT_DECODE = 1000;

	/**
	 * 画像の表示倍率
	 */
	private float mImageScale = 1.0f;
	/**
	 * 親ビューの表示倍率
	 */
	protected float mParentScale = 1.0f;

	/**
	 * GIFから取得したDCloudのID
	 */
	protected String mDcloudId = "";
	/**
	 * DCloudのID取得フラグ
	 */
	protected boolean mGetDcloudIdFlag = false;
	/**
	 * 一時表示用Bitmap
	 */
	private Bitmap mTempBitmap = null;
	/**
	 * GIFデータのBitmap分割フレーム
	 */
	private Vector<GifFrame> mGifFrame = null;
	/**
	 * アニメーション表示のフレーム位置
	 */
	private int mFrameIdx = -1;
	/**
	 * 前回フレーム切替時刻
	 */
	private long mDrawTime = 0L;

	/**
	 * 共有デコードタスク
	 */
	private static GifDecodeTask smDecodeTask = null;

	/**
	 * bitmapのpixel density(これを変更すると適切な大きさに変更される)
	 */
	private int mBitmapDensity = 1;
	/**
	 * 設定したBitmapの本来のdensity
	 */
	private float mOriginalBitmapDensity = 1.0f;
	/**
	 * 描画区画指定のための幅
	 */
	protected int mSettingWidth;
	/**
	 * 描画区画指定のための高さ
	 */
	protected int mSettingHeight;
	/**
	 * 描画区画指定のためのdensity
	 */
	protected int mDensity;
	/**
	 * リクエストデータ
	 */
	private RequestDecodeData mRequestData = null;
	/**
	 * ドローアブル識別用静的インデックス
	 */
	private static int smDrawableIdx = 0;
	/**
	 * ドローアブル識別用インデックス
	 */
	private int mLocalDrawableIdx = 0;

	/**
	 * Decoded frame: a full-canvas bitmap plus its delay in milliseconds as set by
	 * readGraphicControlExt; draw raises delays under MINIMUM_DELAY to that minimum, and
	 * clearFrame recycles the image and sets it to null.
	 */
	private static class GifFrame {
		public Bitmap image;
		public int delay;

		/**
		 * コンストラクタ
		 * @param im    画像
		 * @param del   表示間隔
		 */
		public GifFrame(Bitmap im, int del) {
			image = im;
			delay = del;
		}
	}

	/**
	 * GIF解析情報
	 */
	private static class GifFileHeaderInfo {

		/**
		 * Values from the logical screen descriptor; width and height are the canvas size every
		 * frame bitmap is built at, and gct holds ARGB colors with alpha forced to 0xff.
		 */
		public int width = 0;
		public int height = 0;
		public boolean gctFlag = false;
		public int gctSize = 0;
		public int bgIndex = 0;
		public int bgColor = 0;
		public int[] gct = null;

		public GifFileHeaderInfo() {
		}

		public void init() {
			width = 0;
			height = 0;
			gctFlag = false;
			gctSize = 0;
			bgIndex = 0;
			bgColor = 0;
			gct = null;
		}
	}

	/**
	 * 画像解析用情報
	 */
	private static class BitmapContentsParams {

		/**
		 * Working state for one frame: ix..ih is the current image rectangle inside the canvas,
		 * lrx..lrh with lastDispose describe the previous frame for disposal, act is the active
		 * color table and pixels holds one palette index per decoded pixel.
		 */
		public int width = 0;
		public int height = 0;
		public int ix = 0;
		public int iy = 0;
		public int iw = 0;
		public int ih = 0;
		public int lrx = 0;
		public int lry = 0;
		public int lrw = 0;
		public int lrh = 0;
		public int transIndex = 0;
		public Bitmap image = null;
		public Bitmap lastBitmap = null;
		public int dispose = 0;
		public int lastDispose = 0;
		public int bgColor = 0;
		public int lastBgColor = 0;
		public boolean transparency = false;
		public int delay = 0;
		public int[] act = null;
		public byte[] pixels = null;

		public BitmapContentsParams() {
		}

		public void init() {
			width = 0;
			height = 0;
			ix = 0;
			iy = 0;
			iw = 0;
			ih = 0;
			lrx = 0;
			lry = 0;
			lrw = 0;
			lrh = 0;
			transIndex = 0;
			image = null;
			lastBitmap = null;
			dispose = 0;
			lastDispose = 0;
			bgColor = 0;
			lastBgColor = 0;
			transparency = false;
			delay = 0;
			act = null;
			pixels = null;
		}
	}

	/**
	 * ブロック読み込み用情報
	 */
	private static class BlockData {

		/**
		 * 256 bytes holds the largest GIF sub-block, whose length byte is at most 255.
		 */
		public byte[] block = new byte[256];
		public int blockSize = 0;

		public BlockData() {
		}
	}

	/**
	 * GIFデータ読み込み用バッファ
	 */
	private static class Base64GifData {

		private ByteBuffer mByteBuffer;

		public Base64GifData(byte[] byteArray) {
			// Reads go straight through the wrapped array; ByteBuffer.get throws
			// BufferUnderflowException when data runs out, which ends up in doInBackground's
			// generic catch.
			mByteBuffer = ByteBuffer.wrap(byteArray);
			mByteBuffer.position(0);
		}

		public int read() {
			// Masking turns the signed byte into 0..255, so lengths and color indexes are never
			// negative.
			return mByteBuffer.get() & 0xff;
		}

		public int read(byte[] buffer, int offset, int length) {
			mByteBuffer.get(buffer, offset, length);
			// Returns the requested length because ByteBuffer.get either fills the whole range or
			// throws; it never yields a short count.
			return length;
		}

		public int read(byte[] buffer) {
			mByteBuffer.get(buffer);
			return buffer.length;
		}

		public void close() {
			// clear only resets position and limit; the wrapped array is left as it is.
			mByteBuffer.clear();
		}
	}

	/**
	 * デコードリクエストを処理するタスク
	 */
	private static class GifDecodeTask extends AsyncTask<RequestDecodeData, Integer, Integer> {

		private GifFileHeaderInfo mHeaderInfo = null;
		private BitmapContentsParams mBmpParams = null;
		private BlockData mBlockData = null;
		/**
		 * One-element array so the static decode helpers and the UI thread (decodeGifImage,
		 * setGifImage) share and change the same status; any value other than STATUS_OK makes the
		 * decode loops stop early.
		 */
		private int[] mTaskStatus = new int[1];
		/**
		 * An AsyncTask can be executed only once, so the first request starts the task and later
		 * ones are only queued for the running loop.
		 */
		private boolean mIsFirst = true;
		// 描画のために動いているタイプ
		private int mEmojidingType = -1;
		// 次のリクエスト
		private RequestDecodeData mNextDecodeData = null;
		/**
		 * Requests of other drawables waiting behind mNextDecodeData; it holds at most one entry
		 * per mDrawableIndex and is guarded by synchronizing on the list itself.
		 */
		private List<RequestDecodeData> mWaitNextDatas = new ArrayList<RequestDecodeData>();
		// リクエスト作成中 true の間は、デコードしない
		private boolean mRequestCreating = false;

		/**
		 * 4096 is the largest LZW code table GIF allows, matching 12-bit codes.
		 */
		private static final int MAX_STACK_SIZE = 4096;
		private static final int STATUS_OK = 0;
		private static final int STATUS_CANCEL = 1;
		private static final int STATUS_FORMAT_ERROR = 2;

		public GifDecodeTask() {
		}

		/**
		 * タスクを登録する<br>
		 * タスクは種類ごとに最新のものだけを処理するように細工されている。
		 * @param requestData   登録データ
		 */
		public void decodeGifImage(RequestDecodeData requestData) {
			// The first call starts the worker with this request as its parameter; the CommonDef
			// flag chooses between the thread-pool executor and plain execute.
			if (mIsFirst) {
				mIsFirst = false;
				if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
					super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
				} else {
					super.execute(requestData);
				}
			} else {
				try {
					// While true, the worker loop sleeps instead of taking mNextDecodeData or
					// queue entries that are being rearranged.
					mRequestCreating = true;
					int requestType = requestData.mDrawableIndex;
					// Example: drawable 5 sits in mNextDecodeData and an older request of drawable
					// 3 is queued; a new request from 3 goes to the else branch, removes the older
					// 3 and appends the new one, so each drawable keeps only its newest request.
					if (mNextDecodeData == null) {
						// とりあえず入れなきゃ
						mNextDecodeData = requestData;
						synchronized (mWaitNextDatas) {
							// 待ち行列に同じ種類があれば削除
							int waitNum = mWaitNextDatas.size();
							for (int checkIdx = 0; checkIdx < waitNum; checkIdx++) {
								if (mWaitNextDatas.get(checkIdx).mDrawableIndex == requestType) {
									mWaitNextDatas.remove(checkIdx);
									break;
								}
							}
						}
					} else {
						// Same drawable as the pending slot, so the newer request replaces it;
						// since each drawable reuses one RequestDecodeData, this is usually the
						// same object.
						if (mNextDecodeData.mDrawableIndex == requestType) {
							// このタイプは最新と同じなので入れ替え
							mNextDecodeData = requestData;
						} else {
							synchronized (mWaitNextDatas) {
								// 待ち行列に同じ種類があれば削除
								int waitNum = mWaitNextDatas.size();
								for (int checkIdx = 0; checkIdx < waitNum; checkIdx++) {
									if (mWaitNextDatas.get(checkIdx).mDrawableIndex == requestType) {
										mWaitNextDatas.remove(checkIdx);
										break;
									}
								}
								// 待ち行列に同じ種類がないので、入れる
								mWaitNextDatas.add(requestData);
							}
						}
					}
					// 描画で動いているか？
					if (mEmojidingType == requestType) {
						// 動いているタスクは中断
						mTaskStatus[0] = STATUS_CANCEL;
					}
					mRequestCreating = false;
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(RequestDecodeData... params) {
			// Clears any cancel left over so the first request is not aborted at once.
			mTaskStatus[0] = 0;
			int result = STATUS_CANCEL;
			RequestDecodeData emojidingData = null;
			if (params != null) {
				emojidingData = params[0];
				mEmojidingType = emojidingData.mDrawableIndex;
			}

			// Worker loop: decode the current request, else take mNextDecodeData before the queue,
			// else sleep WAIT_NEXT_DECODE ms; it leaves only when the task is cancelled while idle
			// or its sleep is interrupted.
			while (true) {
				try {
					if (emojidingData != null) {
						// デコード処理
						synchronized (emojidingData.mGifFrame) {
							// Decodes only when the drawable's counter is exactly one past the
							// request's, since setGifImage stores the counter in the request and
							// then increments it (request 4, drawable 5). The lock on the frame
							// vector keeps clearFrame from emptying it mid-decode.
							if (emojidingData.mParent.mLocalDrawableIdx == emojidingData.mLocalDrawableIdx + 1) {	// 参照が同じ
								// ロード処理
								emojidingData.mParent.mDcloudId = "";
								// The header, frame and block structures are shared by all
								// requests, so they are reset first; this also clears the status
								// for the new decode.
								initDecodeParam();
								Base64GifData gifData = new Base64GifData(emojidingData.mGifData);
								if (loadContents(gifData, emojidingData.mParent, emojidingData.mGifFrame,
										mHeaderInfo, mBmpParams, mBlockData, mTaskStatus) == GifDecodeTask.STATUS_OK) {
									// Only STATUS_OK publishes the frames; a cancel or format
									// error recycles any frames already added.
									emojidingData.mParent.setGifFrames();
								} else {
									emojidingData.mParent.clearFrame();
								}
								// 参照解放
								emojidingData.mGifData = null;
								// Dropping the byte array lets it be collected; the request object
								// itself stays with the drawable for reuse.
								emojidingData = null;
							} else {
								// 捨てる
								emojidingData = null;
							}
						}
					} else if (mRequestCreating) {
						// 次のリクエスト作成を待つ
						Thread.sleep(WAIT_NEXT_CREATE_REQUEST);
					} else if (mNextDecodeData != null) {
						// 新しいデータがある場合
						emojidingData = mNextDecodeData;
						// Taking the slot frees it for the next request; mEmojidingType marks
						// which drawable is decoding so decodeGifImage and setGifImage can cancel
						// that decode.
						mNextDecodeData = null;
						mEmojidingType = emojidingData.mDrawableIndex;
					} else if (mWaitNextDatas.size() > 0) {
						// 待ち行列の先頭を処理
						synchronized (mWaitNextDatas) {
							// Queue entries are served first in, first out.
							emojidingData = mWaitNextDatas.get(0);
							mWaitNextDatas.remove(0);
						}
						mEmojidingType = emojidingData.mDrawableIndex;
					} else {
						// もう処理中はない場合
						if (isCancelled()) {
							// タスク終了
							break;
						} else {
							// 次のデータ待ち
							Thread.sleep(WAIT_NEXT_DECODE);
						}
					}
				} catch (InterruptedException e) {
					// cancel(true) from recycle interrupts the sleeps, which ends the task.
					break;
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure, such as running past the end of the data, drops the
					// current request and keeps the loop alive.
					emojidingData = null;
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * デコードパラメータの初期化
		 */
		private void initDecodeParam() {
			// Structures are created once per task and reset in place between requests rather than
			// reallocated.
			mTaskStatus[0] = 0;
			if (mHeaderInfo == null) {
				mHeaderInfo = new GifFileHeaderInfo();
			} else {
				mHeaderInfo.init();
			}
			if (mBmpParams == null) {
				mBmpParams = new BitmapContentsParams();
			} else {
				mBmpParams.init();
			}
			if (mBlockData == null) {
				mBlockData = new BlockData();
			} else {
				mBlockData.blockSize = 0;
			}
		}

		/**
		 * GIFのデコード
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param gifDrawable       GIF情報格納クラス
		 * @param gifFrame          分割画像格納フレーム
		 * @param headerInfo        一時情報保持クラス
		 * @param bmpParams         一時画像情報保持クラス
		 * @param blockData         ブロックデータ一時情報保持クラス
		 * @param taskStatus        タスク状態
		 * @return                  デコード結果
		 */
		private static int loadContents(
				Base64GifData gifData
				, GifDrawable gifDrawable
				, Vector<GifFrame> gifFrame
				, GifFileHeaderInfo headerInfo
				, BitmapContentsParams bmpParams
				, BlockData blockData
				, int[] taskStatus) {
			// Reads the header, then the block stream; an OutOfMemoryError while building bitmaps
			// is reported as a format error instead of ending the worker.
			int result = STATUS_OK;
			if (gifData != null) {
				result = readHeader(gifData, headerInfo);
				if (result == STATUS_OK && taskStatus[0] == STATUS_OK) {
					// Frame bitmaps use the logical screen size, so every frame is a full-canvas
					// image.
					bmpParams.width = headerInfo.width;
					bmpParams.height = headerInfo.height;
					bmpParams.bgColor = headerInfo.bgColor;
					try {
						result = readContents(gifData, gifDrawable, gifFrame, headerInfo, bmpParams, blockData, taskStatus);
					} catch (OutOfMemoryError e) {
						result = STATUS_FORMAT_ERROR;
					}
				}
				gifData.close();
			} else {
				result = STATUS_FORMAT_ERROR;
			}
			return result;
		}

		/**
		 * ヘッダ読み込み
		 * @param gifData       Base64でデコードされたGIFデータ
		 * @param headerInfo    一時情報保持クラス
		 * @return              ヘッダを読んだ結果
		 */
		private static int readHeader(Base64GifData gifData, GifFileHeaderInfo headerInfo) {
			int result = STATUS_OK;
			StringBuffer id = new StringBuffer("");
			// Six signature bytes are consumed, but only the first three are checked; the version
			// part is ignored.
			for (int i = 0; i < 6; i++) {
				id.append((char) read(gifData));
			}
			if (!id.toString().startsWith("GIF")) {
				result = STATUS_FORMAT_ERROR;
			} else {
				readLSD(gifData, headerInfo);
				// Zero or negative sizes are rejected, and the long product keeps width*height
				// from overflowing the int buffer size in setPixels, e.g. 65535*65535 is about
				// 4.29e9, past Integer.MAX_VALUE.
				if (headerInfo.width <= 0 || headerInfo.height <= 0
						|| (long) headerInfo.width * headerInfo.height > Integer.MAX_VALUE) {
					result = STATUS_FORMAT_ERROR;
				} else if (headerInfo.gctFlag) {
					headerInfo.gct = readColorTable(gifData, headerInfo.gctSize);
					// bgIndex comes straight from the file and may point past the table, so the
					// lookup is guarded.
					if (headerInfo.gct != null && headerInfo.bgIndex < headerInfo.gct.length) {
						headerInfo.bgColor = headerInfo.gct[headerInfo.bgIndex];
					}
				} else {
					headerInfo.gct = null;
				}
			}
			return result;
		}

		/**
		 * LSD読み込み
		 * @param gifData       Base64でデコードされたGIFデータ
		 * @param headerInfo    一時情報保持クラス
		 */
		private static void readLSD(Base64GifData gifData, GifFileHeaderInfo headerInfo) {
			// Descriptor layout: width and height as little-endian shorts, a packed flags byte,
			// the background index, then the pixel aspect byte, which is read and discarded.
			headerInfo.width = readShort(gifData);
			headerInfo.height = readShort(gifData);
			int packed = read(gifData);
			headerInfo.gctFlag = (packed & 0x80) != 0;
			// The low three bits give 2^(n+1) entries: n=0 gives 2, n=7 gives 256.
			headerInfo.gctSize = 2 << (packed & 7);
			headerInfo.bgIndex = read(gifData);
			read(gifData);
		}

		/**
		 * ARGBカラーテーブル読み込み
		 * @param gifData   Base64でデコードされたGIFデータ
		 * @param ncolors   数
		 * @return          カラーテーブル
		 */
		private static int[] readColorTable(Base64GifData gifData, int ncolors) {
			// Three bytes (R, G, B) per entry; 256 colors need 768 bytes.
			int nbytes = 3 * ncolors;
			int[] tab = null;
			if (nbytes > 0) {
				byte[] c = new byte[nbytes];
				int n = gifData.read(c);
				if (n >= nbytes) {
					tab = new int[ncolors];
					int cByteIdx = 0;
					for (int tabIdx = 0; tabIdx < ncolors; tabIdx++) {
						int r = c[cByteIdx++] & 0xFF;
						int g = c[cByteIdx++] & 0xFF;
						int b = c[cByteIdx++] & 0xFF;
						// Alpha is forced to 0xff, so every real palette color is nonzero and only
						// the transparent entry zeroed in readBitmap is 0.
						tab[tabIdx] = 0xff000000 | (r << 16) | (g << 8) | b;
					}
				}
			}
			return tab;
		}

		/**
		 * 画像のデコード
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param gifDrawable       GIF情報格納クラス
		 * @param gifFrame          分割画像格納フレーム
		 * @param headerInfo        一時情報保持クラス
		 * @param bmpParams         一時画像情報保持クラス
		 * @param blockData         ブロックデータ一時情報保持クラス
		 * @param taskStatus        タスク状態
		 * @return                  デコード結果
		 */
		private static int readContents(
				Base64GifData gifData
				, GifDrawable gifDrawable
				, Vector<GifFrame> gifFrame
				, GifFileHeaderInfo headerInfo
				, BitmapContentsParams bmpParams
				, BlockData blockData
				, int[] taskStatus) {
			int result = STATUS_OK;
			boolean done = false;
			// Reads blocks until the trailer, a format error or a status change made from another
			// thread.
			while (!done && result == STATUS_OK && taskStatus[0] == STATUS_OK) {
				int code = read(gifData);
				switch (code) {
					// 0x3b is the GIF trailer, 0x21 starts an extension whose label byte follows,
					// 0x2C starts an image descriptor; any other byte is a format error.
					case 0x3b:
						done = true;
						break;
					case 0x21:
						code = read(gifData);
						switch (code) {
							// 0xf9 is the graphic control extension, which sets disposal,
							// transparency and delay for the following image.
							case 0xf9:
								readGraphicControlExt(gifData, bmpParams);
								break;
							case 0xff:
								// With mGetDcloudIdFlag set, the first sub-block of an application
								// extension is read as its identifier; if it equals the literal
								// below exactly, the next sub-block's bytes become mDcloudId,
								// which doInBackground reset to "" beforehand.
								if (gifDrawable.mGetDcloudIdFlag) {
									// 全部読み込む
									int len = readBlock(gifData, blockData);
									StringBuffer app = new StringBuffer("");
									for (int i = 0; i < len; i++) {
										app.append((char) blockData.block[i]);
									}
									if (app.toString().compareTo("DECOMAJP1.0") == 0) {
										len = readBlock(gifData, blockData);
										app = new StringBuffer("");
										for (int i = 0; i < len; i++) {
											app.append((char) blockData.block[i]);
										}
										gifDrawable.mDcloudId = app.toString();
									}
									// skip consumes the remaining sub-blocks up to and including
									// the zero-length terminator.
									skip(gifData, blockData);
									break;
								} else {
									// 無視
									skip(gifData, blockData);
									break;
								}
							default:
								skip(gifData, blockData);
								break;
						}
						break;
					case 0x2C:
						result = readBitmap(gifData, bmpParams, blockData, gifFrame, headerInfo.bgIndex, headerInfo.gct,
								taskStatus);
						break;
					default:
						result = STATUS_FORMAT_ERROR;
						break;
				}
			}
			return result;
		}

		/**
		 * 一枚の画像のデコード
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param bmpParams         一時画像情報保持クラス
		 * @param blockData         ブロックデータ
		 * @param frames            分割画像フレーム
		 * @param windowBgIndex     カラーテーブルインデックス
		 * @param windowGct			カラーテーブル
		 * @param taskStatus        タスク状態
		 * @return                  デコード結果
		 */
		private static int readBitmap(
				Base64GifData gifData
				, BitmapContentsParams bmpParams
				, BlockData blockData
				, Vector<GifFrame> frames
				, int windowBgIndex
				, int[] windowGct
				, int[] taskStatus) {
			int result = STATUS_OK;
			// Image descriptor: left, top, width and height as little-endian shorts, then a packed
			// byte for the local table and interlace flags.
			bmpParams.ix = readShort(gifData);
			bmpParams.iy = readShort(gifData);
			bmpParams.iw = readShort(gifData);
			bmpParams.ih = readShort(gifData);
			// Same overflow guard as readHeader, applied to the image rectangle.
			if ((long) bmpParams.iw * bmpParams.ih > Integer.MAX_VALUE) {
				return STATUS_FORMAT_ERROR;
			}
			int packed = read(gifData);
			boolean lctFlag = (packed & 0x80) != 0;
			// Same size rule as gctSize: 2^(n+1) entries.
			int lctSize = (int) Math.pow(2, (packed & 0x07) + 1);
			boolean interlace = (packed & 0x40) != 0;
			if (lctFlag) {
				int[] lct = readColorTable(gifData, lctSize);
				bmpParams.act = lct;
			} else {
				bmpParams.act = windowGct;
				// With only the global table, a background index equal to the transparency index
				// makes the background color 0, which dispose-2 clears then use.
				if (windowBgIndex == bmpParams.transIndex) {
					bmpParams.bgColor = 0;
				}
			}
			int save = 0;
			// The transparent entry is set to 0 so setPixels leaves those pixels showing the base
			// underneath; the original color is put back after the frame is stored, because a
			// global table is shared with later frames.
			boolean hasTransIndex = bmpParams.transparency && bmpParams.act != null
					&& bmpParams.transIndex < bmpParams.act.length;
			if (hasTransIndex) {
				save = bmpParams.act[bmpParams.transIndex];
				bmpParams.act[bmpParams.transIndex] = 0;
			}
			// With neither a local nor a global table there is nothing to map indexes to.
			if (bmpParams.act == null) {
				result = STATUS_FORMAT_ERROR;
			}
			if (result == STATUS_OK && taskStatus[0] == STATUS_OK) {
				// Order matters: LZW data is decoded into pixels, skip then consumes leftover
				// sub-blocks and the terminator, and only then is the frame composed.
				decodeBitmapData(gifData, bmpParams, blockData, taskStatus);
				if (taskStatus[0] == STATUS_OK) {
					skip(gifData, blockData);
					bmpParams.image = Bitmap.createBitmap(bmpParams.width, bmpParams.height, Bitmap.Config.ARGB_4444);
					setPixels(gifData, bmpParams, frames, interlace, taskStatus);
					if (taskStatus[0] == STATUS_OK) {

						GifFrame frame = new GifFrame(bmpParams.image, bmpParams.delay);
						// Frames are appended in file order, which is the order draw plays them.
						frames.addElement(frame);
						if (hasTransIndex) {
							bmpParams.act[bmpParams.transIndex] = save;
						}
						// Runs only on success, storing this frame as the previous one for the
						// next frame's disposal.
						resetFrame(bmpParams);

					} else {
						// タスクステータスが変化
						result = taskStatus[0];
					}
				} else {
					// タスクステータスが変化
					result = taskStatus[0];
				}
			}
			return result;
		}

		/**
		 * GIFの画像データの解析
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param bmpParams         一時画像情報保持クラス
		 * @param blockData         ブロックデータ
		 * @param taskStatus        タスク状態
		 */
		private static void decodeBitmapData(Base64GifData gifData, BitmapContentsParams bmpParams, BlockData blockData,
				int[] taskStatus) {
			// pixels is reused between frames when large enough; its contents are overwritten or
			// zero-filled, never copied.
			int npix = bmpParams.iw * bmpParams.ih;
			if ((bmpParams.pixels == null)
					|| (bmpParams.pixels.length < npix)) {
				bmpParams.pixels = new byte[npix];
				// 新しく配列を作る（コピーは行わない）
			}
			// prefix and suffix form the LZW string table; pixelStack collects a code's string in
			// reverse and is emptied one pixel per loop pass.
			short[] prefix = new short[MAX_STACK_SIZE];
			byte[] suffix = new byte[MAX_STACK_SIZE];
			byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];
			int data_size = read(gifData);
			// Example with data_size 8: clear is 256, end is 257, the first free code is 258, and
			// codes start 9 bits wide with mask 511.
			int clear = 1 << data_size;
			int end_of_information = clear + 1;
			int available = clear + 2;
			int old_code = -1;
			int code_size = data_size + 1;
			int code_mask = (1 << code_size) - 1;
			// Codes below clear stand for their own palette index.
			for (int code = 0; code < clear; code++) {
				prefix[code] = 0;
				suffix[code] = (byte) code;
			}
			int datum = 0;
			int bits = 0;
			int count = 0;
			int first = 0;
			int top = 0;
			int pi = 0;
			int bi = 0;
			for (int i = 0; i < npix; ) {
				if (taskStatus[0] != STATUS_OK) {
					// タスクステータスが変化
					return;
				} else {
					// A new code is read only when the stack is empty; otherwise the pass just
					// emits one stacked pixel.
					if (top == 0) {
						// Bits are gathered least-significant first into datum, one byte at a
						// time, fetching a new sub-block when the current one is used up; a
						// zero-length block ends decoding.
						if (bits < code_size) {
							if (count == 0) {
								count = readBlock(gifData, blockData);
								if (count <= 0) {
									break;
								}
								bi = 0;
							}
							datum += (blockData.block[bi] & 0xff) << bits;
							bits += 8;
							bi++;
							count--;
							continue;
						}
						// Takes code_size bits from the bottom of datum.
						int code = datum & code_mask;
						datum >>= code_size;
						bits -= code_size;
						// A code beyond the next free slot cannot be valid and end_of_information
						// closes the image; remaining pixels are zero-filled below.
						if ((code > available) || (code == end_of_information)) {
							break;
						}
						// Clear resets code width, mask and the next free slot to their starting
						// values.
						if (code == clear) {
							code_size = data_size + 1;
							code_mask = (1 << code_size) - 1;
							available = clear + 2;
							old_code = -1;
							continue;
						}
						// The first code after a clear is output directly and adds no table entry.
						if (old_code == -1) {
							pixelStack[top++] = suffix[code];
							old_code = code;
							first = code;
							continue;
						}
						int in_code = code;
						// A code equal to the next free slot is not in the table yet; its string
						// is the previous string plus that string's first index, so first is
						// pushed and the previous code expanded.
						if (code == available) {
							pixelStack[top++] = (byte) first;
							code = old_code;
						}
						// Follows the prefix chain, pushing suffixes until a root code remains.
						while (code > clear) {
							pixelStack[top++] = suffix[code];
							code = prefix[code];
						}
						first = suffix[code] & 0xff;
						// Once the table reaches 4096 entries decoding stops and the rest of the
						// image is zero-filled.
						if (available >= MAX_STACK_SIZE) {
							break;
						}
						pixelStack[top++] = (byte) first;
						// New entry is the previous string followed by the first index of the
						// current string.
						prefix[available] = (short) old_code;
						suffix[available] = (byte) first;
						available++;
						// Width grows when the next free code reaches a power of two, e.g.
						// available 512 with mask 511 gives 10-bit codes and mask 1023; it stops
						// at 12 bits because available must stay below 4096.
						if (((available & code_mask) == 0)
								&& (available < MAX_STACK_SIZE)) {
							code_size++;
							code_mask += available;
						}
						old_code = in_code;
					}
					// Pops one pixel; strings come out in the right order because they were pushed
					// reversed.
					top--;
					bmpParams.pixels[pi++] = pixelStack[top];
					i++;
				}
			}
			if (taskStatus[0] == STATUS_OK) {
				// Short or broken data leaves the trailing pixels as index 0.
				for (int i = pi; i < npix; i++) {
					bmpParams.pixels[i] = 0; // 残りを設定
				}
			}
		}

		/**
		 * 画像の作成
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param bmpParams         一時画像情報保持クラス
		 * @param frames            分割画像保持フレーム
		 * @param interlace         インターレースフラグ
		 * @param taskStatus        タスク状態
		 */
		private static void setPixels(
				Base64GifData gifData
				, BitmapContentsParams bmpParams
				, Vector<GifFrame> frames
				, boolean interlace
				, int[] taskStatus) {
			// dest is the full canvas and starts at 0 (transparent) unless filled from a previous
			// frame.
			int[] dest = new int[bmpParams.width * bmpParams.height];
			// Disposal of the previous frame: 1 keeps it as the base, 2 keeps it but clears its
			// rectangle, 3 takes an older frame as the base.
			if (bmpParams.lastDispose > 0) {
				if (bmpParams.lastDispose == 3) {
					// For dispose 3 the base is frame index size-3: with 5 stored frames n is 3
					// and frame 2 is used; with fewer than 3 frames no base is used and dest stays
					// transparent.
					int n = frames.size() - 2;
					if (n > 0) {
						bmpParams.lastBitmap = getFrame(n - 1, frames);
					} else {
						bmpParams.lastBitmap = null;
					}
				}
				if (bmpParams.lastBitmap != null) {
					bmpParams.lastBitmap.getPixels(dest, 0, bmpParams.width, 0, 0, bmpParams.width, bmpParams.height);

					if (bmpParams.lastDispose == 2) {
						int c = 0;
						// The clear color is the previous background color, or 0 when the current
						// frame uses transparency.
						if (!bmpParams.transparency) {
							c = bmpParams.lastBgColor;
						}
						for (int i = 0; i < bmpParams.lrh && taskStatus[0] == STATUS_OK; i++) {
							int row = bmpParams.lry + i;
							// The rectangle is clipped to the canvas so no row or column outside
							// it is written.
							if (row >= bmpParams.height || bmpParams.lrx >= bmpParams.width) {
								break;
							}
							int n1 = row * bmpParams.width + bmpParams.lrx;
							int n2 = n1 + Math.min(bmpParams.lrw, bmpParams.width - bmpParams.lrx);
							for (int k = n1; k < n2; k++) {
								dest[k] = c;
							}
						}
					}
				}
			}

			// Interlaced images come in four passes: rows 0,8,16..., then 4,12..., then 2,6,10...,
			// then 1,3,5...; pass, iline and inc track the next destination row.
			int pass = 1;
			int inc = 8;
			int iline = 0;
			for (int i = 0; i < bmpParams.ih && taskStatus[0] == STATUS_OK; i++) {
				int line = i;
				if (interlace) {
					if (iline >= bmpParams.ih) {
						pass++;
						switch (pass) {
							case 2:
								iline = 4;
								break;
							case 3:
								iline = 2;
								inc = 4;
								break;
							case 4:
								iline = 1;
								inc = 2;
								break;
							default:
								break;
						}
					}
					line = iline;
					iline += inc;
				}
				// Rows are shifted by the image top and skipped when they fall below the canvas.
				line += bmpParams.iy;
				if (line < bmpParams.height) {
					int k = line * bmpParams.width;
					int dx = k + bmpParams.ix; // start of line in dest
					int dlim = dx + bmpParams.iw; // end of dest line
					// Clips the row at the canvas's right edge.
					if ((k + bmpParams.width) < dlim) {
						dlim = k + bmpParams.width; // past dest edge
					}
					// Source rows are sequential in pixels (i*iw) even when interlaced; only the
					// destination row is reordered.
					int sx = i * bmpParams.iw; // start of line in source
					while (dx < dlim) {
						// map color and insert in destination
						int index = bmpParams.pixels[sx++] & 0xff;
						// Indexes past the table map to 0, and a 0 color leaves dest unchanged,
						// which is how transparent pixels show the base below.
						int c = (index < bmpParams.act.length) ? bmpParams.act[index] : 0;
						if (c != 0) {
							dest[dx] = c;
						}
						dx++;
					}
				}
			}
			// The composed canvas becomes the frame image, replacing the bitmap created in
			// readBitmap.
			bmpParams.image = Bitmap.createBitmap(dest, bmpParams.width, bmpParams.height, Bitmap.Config.ARGB_4444);
		}

		/**
		 * 分割画像フレームから画像の取得
		 * @param n                 フレーム番号
		 * @param frames            分割画像保持フレーム
		 * @return                  取得結果
		 */
		private static Bitmap getFrame(int n, Vector<GifFrame> frames) {
			Bitmap frame = null;
			int frameNum = frames.size();
			// An out-of-range index yields null, so setPixels uses no base.
			if (frameNum <= n) {
				frame = null;
			} else {
				frame = frames.elementAt(n).image;
			}
			return frame;
		}

		/**
		 * 分割画像フレーム情報のリセット
		 * @param bmpParams         一時画像情報保持クラス
		 */
		private static void resetFrame(BitmapContentsParams bmpParams) {
			// The current frame becomes the previous one; dispose, transparency and delay reset so
			// an image without its own graphic control extension gets defaults.
			bmpParams.lastDispose = bmpParams.dispose;
			bmpParams.lrx = bmpParams.ix;
			bmpParams.lry = bmpParams.iy;
			bmpParams.lrw = bmpParams.iw;
			bmpParams.lrh = bmpParams.ih;
			bmpParams.lastBitmap = bmpParams.image;
			bmpParams.lastBgColor = bmpParams.bgColor;
			bmpParams.dispose = 0;
			bmpParams.transparency = false;
			bmpParams.delay = 0;
		}

		/**
		 * グラフィックコントロール拡張ブロック読み込み
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param bmpParams         一時画像情報保持クラス
		 */
		private static void readGraphicControlExt(Base64GifData gifData, BitmapContentsParams bmpParams) {
			// Graphic control extension layout: block size byte (skipped), packed byte, delay in
			// hundredths of a second, transparent index, terminator byte.
			read(gifData);
			int packed = read(gifData);
			// Disposal is bits 2-4; 0 (unspecified) is treated as 1 (keep).
			bmpParams.dispose = (packed & 0x1c) >> 2;
			if (bmpParams.dispose == 0) {
				bmpParams.dispose = 1;
			}
			bmpParams.transparency = (packed & 1) != 0;
			// Times ten gives milliseconds, e.g. 5 becomes 50 ms, which draw then raises to 100.
			bmpParams.delay = readShort(gifData) * 10;
			bmpParams.transIndex = read(gifData);
			read(gifData);
		}

		/**
		 * 拡張ブロック読み込み
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param blockData         ブロックデータ情報保持クラス
		 */
		private static void readNetscapeExt(Base64GifData gifData, BlockData blockData) {
			skip(gifData, blockData);
		}

		/**
		 * 空読みする
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param blockData         ブロックデータ情報保持クラス
		 */
		private static void skip(Base64GifData gifData, BlockData blockData) {
			// Reads sub-blocks until one has length 0.
			do {
				readBlock(gifData, blockData);
			} while (blockData.blockSize > 0);
		}

		/**
		 * ブロック読み込み
		 * @param gifData           Base64でデコードされたGIFデータ
		 * @param blockData         ブロックデータ情報保持クラス
		 * @return                  読み込み末尾位置
		 */
		private static int readBlock(Base64GifData gifData, BlockData blockData) {
			// A length byte followed by that many data bytes into block; returns the count read, 0
			// for a terminator.
			int blockSize = read(gifData);
			blockData.blockSize = blockSize;
			int n = 0;
			int count;
			if (blockSize > 0) {
				while (n < blockSize) {
					count = gifData.read(blockData.block, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			}
			return n;
		}

		private static int readShort(Base64GifData gifData) {
			// Java evaluates the left operand first, so the first byte read is the low byte.
			return read(gifData) | (read(gifData) << 8);
		}

		private static int read(Base64GifData gifData) {
			int curByte = 0;
			curByte = gifData.read();
			return curByte;
		}
	}

	/**
	 * リクエストデータ
	 */
	private static class RequestDecodeData {
		// パラメータ
		public GifDrawable mParent;
			// Bitmap変換用のデータ
		public byte[] mGifData = null;
			// 呼び出し元のGIFDrawableの識別子
		public int mLocalDrawableIdx = 0;
		public Vector<GifFrame> mGifFrame;
		public int mDrawableIndex;
		/**
		 * コンストラクタ
		 * @param parent                    リクエストの親クラス
		 * @param frame                     分割画像格納フレーム
		 */
		public RequestDecodeData(GifDrawable parent, Vector<GifFrame> frame) {
			mParent = parent;
			mGifFrame = frame;
			// Each drawable gets a unique mDrawableIndex from the static counter at construction;
			// the decode task uses it as the request key.
			mDrawableIndex = smDrawableIdx++;
		}
	}

	/**
	 * コンストラクタ
	 * @param width         設定幅
	 * @param height        設定高さ
	 * @param density       設定解像度
	 * @param parentScale   ドローアブルを格納する親ビューのスケール
	 */
	public GifDrawable(int width, int height, int density, float parentScale) {
		mSettingWidth = width;
		mSettingHeight = height;
		mDensity = density;
		mParentScale = parentScale;
		// Bounds are set now only when both sizes are positive; otherwise setGifImage derives them
		// from the bitmap.
		if (width > 0 && height > 0) {
			setBounds(0, 0, width, height);
		}
		mGifFrame = new Vector<GifFrame>();
		// One request object per drawable, reused for every setGifImage call.
		mRequestData = new RequestDecodeData(this, mGifFrame);
		// The shared task is created lazily and again after recycle has set it to null.
		if (smDecodeTask == null) {
			smDecodeTask = new GifDecodeTask();
		}
	}

	/**
	 * サイズの再設定
	 * @param newWidth      設定幅
	 * @param newHeight     設定高さ
	 * @param newDensity    設定解像度
	 */
	public void changeSize(int newWidth, int newHeight, int newDensity) {
		mSettingWidth = newWidth;
		mSettingHeight = newHeight;
		mDensity = newDensity;
		// With a still bitmap, scale and bounds are recomputed as in setGifImage, using the bitmap
		// density saved when that bitmap was set.
		if (mTempBitmap != null) {
			synchronized (mTempBitmap) {
				Bitmap tmpBitmap = mTempBitmap;
				float density = newDensity;
				float bmpDensity = mOriginalBitmapDensity;
				float imageScale = getImageScale(tmpBitmap, newWidth, newHeight, bmpDensity, density);
				// Negative width or height means automatic; only when both are automatic does the
				// parent scale apply.
				if (newWidth < 0 && newHeight < 0) {
					// 何も指定していない
					imageScale *= mParentScale;
					int boundsWidth = (int) (tmpBitmap.getWidth() * imageScale);
					int boundsHeight = (int) (tmpBitmap.getHeight() * imageScale);
					setBounds(0, 0, boundsWidth, boundsHeight);
				} else if (newWidth < 0) {
					// 幅は自動
					int boundsWidth = (int) (tmpBitmap.getWidth() * imageScale);
					setBounds(0, 0, boundsWidth, newHeight);
				} else if (newHeight < 0) {
					// 高さは自動
					int boundsHeight = (int) (tmpBitmap.getHeight() * imageScale);
					setBounds(0, 0, newWidth, boundsHeight);
				} else {
					// 両方を指定
					setBounds(0, 0, newWidth, newHeight);
				}
				mImageScale = imageScale;
				// ピクセル密度の変更
				int setDensity = (int) ((density / imageScale) * (density / bmpDensity));
				tmpBitmap.setDensity(setDensity);
				mBitmapDensity = setDensity;
			}
		} else {
			// Without a still bitmap only explicit sizes change the bounds.
			if (newWidth > 0 && newHeight > 0) {
				setBounds(0, 0, newWidth, newHeight);
			}
		}
	}

	/**
	 * Base64データからBitmapの生成
	 * @param base64Data    Base64データ
	 * @return              生成結果
	 */
	public boolean setGifImage(String base64Data){
		// Android's Base64.decode throws IllegalArgumentException on malformed input.
		byte[] gifData = Base64.decode(base64Data, Base64.DEFAULT);
		return setGifImage(gifData);
	}

	/**
	 * GIFデータからBitmapの生成
	 * @param gifData   GIFデータ
	 * @return          生成の成否
	 */
	public boolean setGifImage(byte[] gifData) {
		Bitmap tmpBitmap = null;
		boolean result = false;
		if (gifData != null) {
			// BitmapFactory gives a still shown until the animated frames are ready; if it cannot
			// decode, nothing is queued and false is returned.
			tmpBitmap = BitmapFactory.decodeByteArray(gifData, 0, gifData.length);
		}
		if (tmpBitmap == null) {
			mTempBitmap = null;
		} else {
			if (mTempBitmap != null) {
				// The old still is recycled under its own lock, the same lock draw holds while
				// drawing it.
				synchronized (mTempBitmap) {
					recycleBitmap(mTempBitmap);
					mTempBitmap = tmpBitmap;
				}
			} else {
				mTempBitmap = tmpBitmap;
			}
			result = true;
			float density = mDensity;
			float bmpDensity = tmpBitmap.getDensity();
			// Same sizing logic as changeSize; here the bitmap's own density is used and saved for
			// later changeSize calls.
			float imageScale = getImageScale(tmpBitmap, mSettingWidth, mSettingHeight, bmpDensity, density);
			if (mSettingWidth < 0 && mSettingHeight < 0) {
				// 何も指定していない
				imageScale *= mParentScale;
				int boundsWidth = (int) (tmpBitmap.getWidth() * imageScale);
				int boundsHeight = (int) (tmpBitmap.getHeight() * imageScale);
				setBounds(0, 0, boundsWidth, boundsHeight);
			} else if (mSettingWidth < 0) {
				// 幅は自動
				int boundsWidth = (int) (tmpBitmap.getWidth() * imageScale);
				setBounds(0, 0, boundsWidth, mSettingHeight);
			} else if (mSettingHeight < 0) {
				// 高さは自動
				int boundsHeight = (int) (tmpBitmap.getHeight() * imageScale);
				setBounds(0, 0, mSettingWidth, boundsHeight);
			} else {
				// 両方を指定
				setBounds(0, 0, mSettingWidth, mSettingHeight);
			}
			mImageScale = imageScale;
			mOriginalBitmapDensity = bmpDensity;
			// ピクセル密度の変更
			int setDensity = (int) ((density / imageScale) * (density / bmpDensity));
			tmpBitmap.setDensity(setDensity);
			mBitmapDensity = setDensity;
			if (smDecodeTask == null) {
				smDecodeTask = new GifDecodeTask();
			}
			// Order: cancel a running decode of this drawable, clear its frames (which waits on
			// the vector lock), then set the new bytes and counter before queueing.
			synchronized (smDecodeTask) {
				if (smDecodeTask.mEmojidingType == mRequestData.mDrawableIndex) {
					// 動いているタスクは中断
					smDecodeTask.mTaskStatus[0] = GifDecodeTask.STATUS_CANCEL;
				}
				clearFrame();
				mRequestData.mGifData = gifData;
				// The request keeps the current counter and the drawable moves to counter+1;
				// doInBackground decodes only while that gap is exactly one.
				mRequestData.mLocalDrawableIdx = mLocalDrawableIdx++;
				smDecodeTask.decodeGifImage(mRequestData);
			}
		}
		return result;
	}

	/**
	 * Bitmapの表示スケールの取得
	 * @param bitmap            Bitmap
	 * @param newWidth          希望幅
	 * @param newHeight         希望高さ
	 * @param bmpDensity        Bitmapのdensity
	 * @param density           画面のdensity
	 * @return                  スケール
	 */
	private static final float getImageScale(Bitmap bitmap, int newWidth, int newHeight, float bmpDensity, float density) {
		float scale = 1.0f;
		if (bitmap == null) {
		} else {
			float bmpWidth = bitmap.getWidth();
			float bmpHeight = bitmap.getHeight();
			// Example: target 100x50 for a 40x40 bitmap gives min(2.5, 1.25) = 1.25, so the image
			// fits inside both sides; with one positive side that side alone sets the scale, with
			// none the density ratio does.
			if (newWidth <= 0 || newHeight <= 0) {
				if (newWidth > 0) {
					scale = newWidth / bmpWidth;
				} else if (newHeight > 0) {
					scale = newHeight / bmpHeight;
				} else {
					scale = (bmpDensity / density);
				}
			} else {
				if ((newWidth / bmpWidth) <= (newHeight / bmpHeight)) {
					scale = newWidth / bmpWidth;
				} else {
					scale = newHeight / bmpHeight;
				}
			}
		}
		return scale;
	}

	/**
	 * 全てのBitmapの破棄
	 */
	public void recycle() {
		// Stops the shared task for every drawable; cancel(true) interrupts its thread, and the
		// next constructor or setGifImage creates a new one.
		if (smDecodeTask != null) {
			synchronized (smDecodeTask) {
				// タスクの停止
				GifDecodeTask remTask = smDecodeTask;
				smDecodeTask = null;
				remTask.cancel(true);
			}
		}
		if (mTempBitmap != null) {
			synchronized (mTempBitmap) {
				recycleBitmap(mTempBitmap);
				mTempBitmap = null;
			}
		}
		try {
			clearFrame();
		} catch (Exception e) {

		}
		mOriginalBitmapDensity = 1.0f;
	}

	/**
	 * Bitmapの破棄
	 * @param bitmap    破棄する Bitmap
	 */
	private static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			try {
				bitmap.recycle();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * フレームのクリア
	 */
	private void clearFrame() {
		// Taking the vector's lock waits for an in-progress decode of this drawable, which holds
		// the same lock; mFrameIdx -1 sends draw back to the still.
		if (mGifFrame != null) {
			synchronized (mGifFrame) {
				mFrameIdx = -1;
				mDrawTime = 0l;
				Vector<GifFrame> gifFrame = mGifFrame;
				int frameNum = gifFrame.size();
				for (int rIdx = 0; rIdx < frameNum; rIdx++) {
					GifFrame frame = gifFrame.get(rIdx);
					try {
						frame.image.recycle();
					} catch (Exception e) {

					}
					frame.image = null;
				}
				gifFrame.clear();
			}
		}
	}

	/*
	 * フレーム設定完了
	 */
	public void setGifFrames() {
		// Called from the worker thread once frames are complete; draw begins the animation at
		// frame 0 on its next call.
		mFrameIdx = 0;
	}

	@Override
	public void draw(Canvas canvas) {
		float moveHeight = 0;
		if (mFrameIdx >= 0) {
			try {
				// Once frames exist and both sizes are explicit, the still is no longer needed and
				// is recycled.
				if (mTempBitmap != null && mSettingWidth > 0 && mSettingHeight > 0) {
					synchronized (mTempBitmap) {
						recycleBitmap(mTempBitmap);
						mTempBitmap = null;
					}
				}
				long nowTime = System.currentTimeMillis();
				// The first animated draw only records the start time.
				if (mDrawTime == 0l) {
					mDrawTime = nowTime;
					mFrameIdx = 0;
				} else {
					long nowDelay = nowTime - mDrawTime;
					long frameDelay = mGifFrame.get(mFrameIdx).delay;
					// Example: a 30 ms delay is raised to 100, so the frame advances once at least
					// 100 ms have passed since the last switch; each draw advances at most one
					// frame.
					if (frameDelay < MINIMUM_DELAY) {
						frameDelay = MINIMUM_DELAY;
					}
					if (nowDelay >= frameDelay) {
						mDrawTime = nowTime;
						mFrameIdx++;
					}
				}
				// Wraps around to loop; with an empty frame list the modulo throws
				// ArithmeticException and the catch paints white.
				mFrameIdx %= mGifFrame.size();
				Bitmap drawImage = mGifFrame.get(mFrameIdx).image;
				if (drawImage != null) {
					int density = drawImage.getDensity();
					// Frames get the same density as the still, so canvas density scaling matches
					// the computed bounds.
					if (density != mBitmapDensity) {
						drawImage.setDensity(mBitmapDensity);
					}
					canvas.drawBitmap(drawImage, 0, moveHeight, null);
				}
			} catch (Exception e) {
				mTempBitmap = null;
				canvas.drawARGB(255, 255, 255, 255);
			}
		} else {
			// Before frames are ready the still is drawn, or white when there is none or it has
			// been recycled.
			if (mTempBitmap != null) {
				synchronized (mTempBitmap) {
					if (mTempBitmap.isRecycled()) {
						mTempBitmap = null;
						canvas.drawARGB(255, 255, 255, 255);
					} else {
						canvas.drawBitmap(mTempBitmap, 0, moveHeight, null);
					}
				}
			} else {
				canvas.drawARGB(255, 255, 255, 255);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		// Reports opaque; draw paints white whenever it has nothing to show.
		return PixelFormat.OPAQUE;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		int intrinsicWidth = 0;
		// An explicit size wins; otherwise the still's size times the scale; 0 when neither is
		// available.
		if (mSettingWidth > 0) {
			intrinsicWidth = mSettingWidth;
		} else if (mTempBitmap != null) {
			intrinsicWidth = (int) (mTempBitmap.getWidth() * mImageScale);
		}
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		int intrinsicHeight = 0;
		if (mSettingHeight > 0) {
			intrinsicHeight = mSettingHeight;
		} else if (mTempBitmap != null) {
			intrinsicHeight = (int) (mTempBitmap.getHeight() * mImageScale);
		}
		return intrinsicHeight;
	}

	/**
	 * 上部高さ取得用リスナー
	 */
	public interface GifDrawableListener {

		/**
		 * 上部高さを計算して返す
		 * @param idx       このクラスで保持しているドローアブルのID
		 * @return          保持しているテキストドローアブルの上部高さ
		 */
		public float getDrawUpperHeight(int idx);
	}
}
