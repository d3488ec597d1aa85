/*
 * Wraps GifDrawable so its image can come from Base64 text, raw bytes, a file, a URL or an id
 * fetched through EmojiApiHelper, with loading and error images as fallbacks. Each data path ends
 * in setGifImageWrap, which restores the configured size, decodes the bytes, swaps in the error
 * image on failure and notifies the parent handler when one was given. Id lookups check the
 * helper's decoded cache first, then post a request on mAsyncReqHandler; the helper answers
 * through mCallback, which either draws the bytes or schedules a retry. mReqDcloudId marks the
 * latest requested id, so replies and queued messages for older ids are dropped.
 */
package com.fensafen.dcloud.sdk;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import com.fensafen.dcloud.baseapp.ICallbackInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class GifDrawableWrapper extends GifDrawable {
    // 1x1 PNG drawn when neither loading nor error images are available
    private final byte[] mNullData = new byte[] {
            (byte)0x89,(byte)0x50,(byte)0x4E,(byte)0x47,(byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0D,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x08,(byte)0x06,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x1F,(byte)0x15,(byte)0xC4,
            (byte)0x89,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x04,(byte)0x73,(byte)0x42,(byte)0x49,(byte)0x54,(byte)0x04,(byte)0x04,(byte)0x04,(byte)0x04,(byte)0x9A,(byte)0xC7,(byte)0x21,
            (byte)0x73,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0D,(byte)0x49,(byte)0x44,(byte)0x41,(byte)0x54,(byte)0x08,(byte)0x99,(byte)0x63,(byte)0x60,(byte)0x60,(byte)0x60,(byte)0x60,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x05,(byte)0x00,(byte)0x01,(byte)0x87,(byte)0xA1,(byte)0x4E,(byte)0xD4,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x49,(byte)0x45,
            (byte)0x4E,(byte)0x44,(byte)0xAE,(byte)0x42,(byte)0x60,(byte)0x82};

    /**
     * Shared EmojiApiHelper singleton that supplies cached data, loading and error images, and the
     * id-based content requests.
     */
    EmojiApiHelper mHelper;
    /**
     * Configured size used for real images; it stays -1 in the handler constructor until setSize
     * is called, and setLoadingGif then falls back to mDefaultSize.
     */
    private int mOrgWidth;
    private int mOrgHeight;
    /**
     * Counts empty replies for the current mReqDcloudId; reset to 0 whenever a new id is
     * requested.
     */
    private int mRetryCount;
    /**
     * Latest id passed to setGifDataAsyncById, compared against every queued message and callback
     * so stale results are ignored; its updates are done under mReqLock.
     */
    private String mReqDcloudId;
    private final Object mReqLock = new Object();
    private String mLibId;
    private String mHashData;
    /**
     * Optional handler told with mParentHandlerMessage each time new image data has been applied,
     * even if decoding failed.
     */
    Handler mParentHandler;
    int mParentHandlerMessage;

    /**
     * Square size for placeholder and error images: table entry 3 times parentScale, truncated, so
     * an entry of 40 with scale 1.5 gives 60.
     */
    private int mDefaultSize;

    /**
     * Field initializers create Handlers bound to the calling thread's Looper, so the drawable
     * must be built on a thread that has one.
     */
    public GifDrawableWrapper(int width, int height, int density, float parentScale, Handler parentHandler, int handlerMessage, String libId) {
        super(width,height,density,parentScale);
        mDefaultSize = (int)((EmojiEditText.TEXT_SIZE_TABLE[3])*parentScale);
        mHelper = EmojiApiHelper.getInstance();
        mParentHandler = null;
        mParentHandlerMessage = 0;
        mOrgWidth = -1;
        mOrgHeight = -1;
        mReqDcloudId = "";
        mHashData = "";
        mRetryCount = 0;
        mParentHandler = parentHandler;
        mParentHandlerMessage = handlerMessage;
        mLibId = libId;
        mDefaultSize = (int)((EmojiEditText.TEXT_SIZE_TABLE[3])*parentScale);
    }

    /**
     * Delays are in milliseconds: 500 before an optional first request, 10000 between later
     * retries, 100 before the first retry.
     */
    private final static int REQEST_DELAY_TIME = 500;
    private final static int REQEST_RETRY_TIME = 10*1000;
    private final static int REQEST_SECOND_DELAY_TIME = 100;
    private final static int MAX_RETRY_COUNT = 5;
    /**
     * With retries, the second empty reply shows the error image while the next retry is still
     * scheduled; after the fifth empty reply no further request is posted.
     */
    private final static int ERROR_SHOW_COUNT = 2;

    public GifDrawableWrapper(int width, int height, int density, float parentScale, String libId) {
        super(width,height,density,parentScale);
        mDefaultSize = (int)((EmojiEditText.TEXT_SIZE_TABLE[3])*parentScale);
        mHelper = EmojiApiHelper.getInstance();
        mParentHandler = null;
        mParentHandlerMessage = 0;
        mOrgWidth = -1;
        mOrgHeight = -1;
        mReqDcloudId = "";
        mHashData= "";
        mRetryCount = 0;
        mOrgWidth = width;
        mOrgHeight = height;
        mLibId = libId;
        mDefaultSize = (int)((EmojiEditText.TEXT_SIZE_TABLE[3])*parentScale);
    }

    @Override
    public void recycle() {
        super.recycle();
        // Drops any queued id request so a recycled drawable does not fetch or redraw later.
        mAsyncReqHandler.removeMessages(MSG_REQUEST_GET_CONTENTS_DATA);
    }

    private void setGifImageWrap(byte[] data) {
        // Restores the configured size before decoding, because placeholder and error draws may
        // have shrunk it to mDefaultSize.
        changeSize(mOrgWidth,mOrgHeight,mDensity);
        boolean ret = setGifImage(data);
        if(!ret){
            setErroredDraw();
        }
        // The parent is notified on both success and error so it can re-layout either way.
        if(mParentHandler!=null){
            mParentHandler.sendEmptyMessage(mParentHandlerMessage);
        }
    }

    private void setErroredDraw() {
        // Clearing the flag marks that no real image is shown; both branches draw at mDefaultSize.
        mGetDcloudIdFlag = false;
        if(mHelper.isEnabledErroredDraw()) {
            changeSize(mDefaultSize,mDefaultSize,mDensity);
            setGifImage(mHelper.getErroredData());
        } else {
            changeSize(mDefaultSize,mDefaultSize,mDensity);
            setGifImage(mNullData);
        }
    }

    public void setGifDataByBase64(String base64Data) {
        byte[] gifData = null;
        try {
            gifData = Base64.decode(base64Data,Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hash is cleared first so a failed decode or a missing id leaves it empty rather than
        // stale.
        mHashData = "";
        if(gifData!=null){
            mGetDcloudIdFlag = true;
            setGifImageWrap(gifData);

            // The hash is read only when an id is set, after the image has been applied.
            if(mDcloudId!=null && mDcloudId.length()>0){
                mHashData = GifHash.readHashData(gifData);
            }
        } else {
            setErroredDraw();
        }
    }

    public String getDcloudId() {
        return mDcloudId;
    }

    public int getSettingWidth() {
        return mOrgWidth;
    }

    public int getSettingHeight() {
        return mOrgHeight;
    }

    public int getDensity() {
        return mDensity;
    }

    public float getParentScale() {
        return mParentScale;
    }

    public String getLibId() {
        return mLibId;
    }

    public String getHashData() {
        return mHashData;
    }

    public void setSize(int width, int height, int density, float parentScale) {
        mOrgWidth = width;
        mOrgHeight = height;
        mDensity = density;
        mParentScale = parentScale;
    }

    /**
     * Shows the helper's loading image at the configured size if known, else mDefaultSize; the
     * empty placeholder keeps whatever size is current.
     */
    private void setLoadingGif() {
        if(mHelper.isEnabledLoadingDraw()){
            byte[] loading = mHelper.getLoadingData();
            if(loading!=null){
                if (mOrgWidth>0 && mOrgHeight>0) {
                    changeSize(mOrgWidth,mOrgHeight,mDensity);
                } else {
                    changeSize(mDefaultSize,mDefaultSize,mDensity);
                }
                setGifImage(loading);
            } else {
                setGifImage(mNullData);
            }
        } else {
            setGifImage(mNullData);
        }
    }

    public synchronized void setGifDataAsyncById(String dcloudId) {
        setGifDataAsyncById(dcloudId,false);
    }

    /**
     * Cancels any pending request, resets the retry state for the new id, then serves a cached
     * decoded copy directly; otherwise shows the loading image and posts a request, delayed by
     * REQEST_DELAY_TIME when delay is true.
     */
    public synchronized void setGifDataAsyncById(String dcloudId, boolean delay) {
        this.mAsyncReqHandler.removeMessages(MSG_REQUEST_GET_CONTENTS_DATA);
        mDcloudId = dcloudId;
        mGetDcloudIdFlag = false;
        synchronized (mReqLock) {
            mRetryCount = 0;
            mReqDcloudId = dcloudId;
        }
        // Sets the configured size first so a cache hit or the loading image starts from it.
        changeSize(mOrgWidth,mOrgHeight,mDensity);
        boolean hit = EmojiApiHelper.getInstance().isChashBase64decode(dcloudId);
        if(hit) {
            byte[] b64 = EmojiApiHelper.getInstance().chashBase64decode(dcloudId);
            if (b64 != null) {
                setGifDataByByte(b64);
                return;
            }
        }

        setLoadingGif();

        Message msg = mAsyncReqHandler.obtainMessage(MSG_REQUEST_GET_CONTENTS_DATA,dcloudId);
        if(delay) {
            mAsyncReqHandler.sendMessageDelayed(msg, REQEST_DELAY_TIME);
        } else{
            mAsyncReqHandler.sendMessage(msg);
        }
    }

    /**
     * Synchronous lookup: cache first, then mHelper.getContentsData with mLibId; decoded bytes are
     * stored back into the cache before drawing.
     */
    public void setGifDataById(String dcloudId) {
        mDcloudId = dcloudId;
        mGetDcloudIdFlag = false;
        byte[] gifData = null;
        gifData = EmojiApiHelper.getInstance().chashBase64decode(mDcloudId);
        if(gifData==null) {
            String base64Data = mHelper.getContentsData(dcloudId,mLibId);
            if(base64Data!=null && base64Data.length()>0){
                if(gifData==null){
                    gifData = Base64.decode(base64Data,Base64.DEFAULT);
                }
                if(gifData!=null){
                    EmojiApiHelper.getInstance().chashBase64decode(mDcloudId,gifData);
                }
            }
        }
        if(gifData!=null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(gifData,0,gifData.length,options);
            mGetDcloudIdFlag = true;
            setGifImageWrap(gifData);
        } else {
            // When neither cache nor direct lookup yields data, falls back to the queued request
            // with retries.
            setGifDataAsyncById(dcloudId);
        }
    }

    /**
     * Marks the image as real before drawing the caller's bytes.
     */
    public void setGifDataByByte(byte[] data) {
        mGetDcloudIdFlag = true;
        setGifImageWrap(data);
    }

    public void setGifDataByFile(File file) {
        mGetDcloudIdFlag = true;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            setErroredDraw();
            return;
        }
        try {
            // Reads the whole file in one call sized by available().
            byte[] bb = new byte[is.available()];
            is.read(bb);
            setGifImageWrap(bb);
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
            setErroredDraw();
        }
        if(is!=null){
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A cached download is drawn at once; otherwise a placeholder at mDefaultSize is shown and
     * WebUtil is started with mHandler, which draws whatever byte array it receives.
     */
    public void setGifDataByUrl(String url) {
        mGetDcloudIdFlag = true;
        byte[] b = null;
        if(mHelper.isChashDownloadData(url)) {
            b = mHelper.chashDownloadData(url);
        }
        if(b!=null) {
            setGifImageWrap(b);
        }else{
            if(mHelper.isEnabledLoadingDraw()){
                byte[] loading = mHelper.getLoadingData();
                if(loading!=null){
                    changeSize(mDefaultSize,mDefaultSize,mDensity);
                    setGifImage(loading);
                }else {
                    changeSize(mDefaultSize,mDefaultSize,mDensity);
                    setGifImage(mNullData);
                }
            } else {
                changeSize(mDefaultSize,mDefaultSize,mDensity);
                setGifImage(mNullData);
            }
            new WebUtil(url,mHandler);
        }
    }

    private static final int MSG_REQUEST_GET_CONTENTS_DATA = 1;

    /**
     * Receives id-based content replies from the helper; non-empty data for the current id is
     * drawn and cached, while empty data drives the retry schedule.
     */
    private ICallbackInterface mCallback = new ICallbackInterface.Stub() {
        public void onGetContentsData(String dcloudId, byte[] gif) throws RemoteException {
            if (gif!=null && gif.length>0) {
                // Replies for an id other than the latest request are discarded.
                if(mReqDcloudId.equals(dcloudId)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(gif, 0, gif.length,options);
                    mGetDcloudIdFlag = true;
                    setGifImageWrap(gif);
                    EmojiApiHelper.getInstance().chashBase64decode(dcloudId,gif);
                }
            } else {
                // Retry trace: reply 1 retries after 100 ms, replies 2 to 4 retry after 10 s,
                // reply 2 also shows the error image, reply 5 stops, so at most five requests go
                // out per id.
                synchronized (mReqLock) {
                    if(mReqDcloudId.equals(dcloudId)) {
                        mRetryCount ++;
                        if(mRetryCount==ERROR_SHOW_COUNT){
                            setErroredDraw();
                        }
                        if(mRetryCount==1) {
                            // Removing before posting keeps a single queued request per drawable.
                            mAsyncReqHandler.removeMessages(MSG_REQUEST_GET_CONTENTS_DATA);
                            Message msg = mAsyncReqHandler.obtainMessage(MSG_REQUEST_GET_CONTENTS_DATA,dcloudId);
                            mAsyncReqHandler.sendMessageDelayed(msg,REQEST_SECOND_DELAY_TIME);
                        } else if(mRetryCount<MAX_RETRY_COUNT) {
                            mAsyncReqHandler.removeMessages(MSG_REQUEST_GET_CONTENTS_DATA);
                            Message msg = mAsyncReqHandler.obtainMessage(MSG_REQUEST_GET_CONTENTS_DATA,dcloudId);
                            mAsyncReqHandler.sendMessageDelayed(msg,REQEST_RETRY_TIME);
                        }
                    }
                }
            }
        }
        public void onGetPaletteListMessage(int result, int index, int count, List< String > iconNameList, List< String > iconIdList, int[] drawOrderList, int[] typeList, int iconHeight, int iconWidth) throws RemoteException {

        }
    };

    /**
     * Runs queued id requests on the constructing thread's Looper; a message is ignored if its id
     * no longer matches mReqDcloudId.
     */
    private Handler mAsyncReqHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_REQUEST_GET_CONTENTS_DATA:
                    String dcloudId = (String)msg.obj;
                    if(mReqDcloudId.equals(dcloudId) && mCallback!=null) {
                        // The flag is cleared while the request is in flight and set again only
                        // when data arrives.
                        mGetDcloudIdFlag = false;
                        mHelper.getContentsData(mCallback,dcloudId,mLibId);
                    }
                    break;
            }
        }
    };

    /**
     * Expects msg.obj to be the downloaded byte array and draws it through setGifImageWrap.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[])msg.obj;
            setGifImageWrap(data);
        }
    };
}
