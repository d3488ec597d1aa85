/*
 * Fetches the bytes at a URL for a caller, checking the EmojiApiHelper cache first and otherwise
 * downloading over HTTP on a worker thread. The constructor starts the work at once. The internal
 * handler then routes each step by message code: start a download, or read the cache and notify.
 * After a download, the bytes are stored in the cache and read back from it before the caller's
 * handler receives what=0 with the data or null.
 */
package com.fensafen.dcloud.sdk;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Webからのデータダウンロード機能を提供するクラス
 * ダウンロードは非同期で実行されますが戻り値はありません。
 * 取得済みのデータはEmojiApiHelperのキャッシュに保存されます。
 * 処理が終了すると呼び出しもとのハンドラにwhat=0のメッセージを送信します。
 * メッセージのobjにはデータ(byte[])、取得できなかった場合はnullが入ります。
 */
class WebUtil {

    /**
     * Message codes for mEtcHandler: MSG_CHECK re-checks the cache, MSG_START_DL starts a
     * download, and MSG_DECODE reads the cache and notifies the caller.
     */
    private static final int MSG_CHECK = 0;
    private static final int MSG_START_DL = 1;
    private static final int MSG_DECODE = 2;

    private Handler mParentHandler = null;
    private EmojiApiHelper mHelper = null;
    /**
     * Built with the no-argument Handler constructor during construction, so it runs on the Looper
     * of the constructing thread, which must have one; the worker thread posts back here.
     */
    private Handler mEtcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            // Drops other queued messages with the same code, so a step queued twice runs once.
            removeMessages(what);

            switch (what) {
                case MSG_CHECK:
                    if (mHelper.isChashDownloadData(mSource)) {
                        Message dlmsg = mEtcHandler.obtainMessage(MSG_DECODE);
                        mEtcHandler.sendMessage(dlmsg);
                    } else {
                        Message dlmsg = mEtcHandler.obtainMessage(MSG_START_DL);
                        // Not cached yet, so it waits 500 ms and then downloads.
                        mEtcHandler.sendMessageDelayed(dlmsg, 500);
                    }
                    break;
                    // ダウンロード実行
                case MSG_START_DL:
                    startDownload();
                    break;

                    // キャッシュからデータを取得して呼び出しもとに通知
                case MSG_DECODE:
                    // Runs on the handler thread after a download or a delay; if the download
                    // failed nothing was cached, so the caller gets null.
                    byte[] data = mHelper.chashDownloadData(mSource);
                    if (data != null) {
                        Message sndMsg = mParentHandler.obtainMessage(0, data);
                        mParentHandler.sendMessage(sndMsg);
                    } else {
                        Message sndMsg = mParentHandler.obtainMessage(0, null);
                        mParentHandler.sendMessage(sndMsg);
                    }

                    break;
            }
        }
    };

    private String mSource;

    /**
     * コンストラクタ
     *
     * @param url 取得するURL
     * @param handler ダウンロード結果を返すハンドラ
     */
    public WebUtil(String url, Handler handler) {
        mSource = url;
        mParentHandler = handler;
        mHelper = EmojiApiHelper.getInstance();
        // Must come last, since getData reads mSource, mParentHandler and mHelper set above.
        getData();
    }

    /**
     * データの取得を開始します。
     * 呼び出しから結果通知までは非同期です。
     */
    private void getData() {
        if (mHelper.isChashDownloadData(mSource)) {
            byte[] data = mHelper.chashDownloadData(mSource);
            if (data != null) {
                Message sndMsg = mParentHandler.obtainMessage(0, data);
                mParentHandler.sendMessage(sndMsg);
            } else {
                // キャッシュからデータが取れなかったので少し待って再取得する
                Message dlmsg = mEtcHandler.obtainMessage(MSG_DECODE);
                // The retry goes straight to MSG_DECODE, which reports null if the cache is still
                // empty, so there is only one retry.
                mEtcHandler.sendMessageDelayed(dlmsg, 500);
            }
        } else {
            // データがないので取得する
            // 内部ハンドラに対してダウンロード指示を送る
            Message dlmsg = mEtcHandler.obtainMessage(MSG_START_DL);
            mEtcHandler.sendMessage(dlmsg);
        }
    }

    /**
     * ダウンロードを開始する
     * ダウンロードはスレッドを生成して実行する
     */
    private void startDownload() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the handler thread; mSource, mHelper and mEtcHandler are only read
                // here.
                byte[] data = networkDownload(mSource);

                if (data != null) {
                    // Only successful downloads are cached; a null result leaves the cache
                    // unchanged.
                    mHelper.chashDownloadData(mSource, data);
                }

                // 内部ハンドラに対してキャッシュからの取得と通知を指示する
                Message dlmsg = mEtcHandler.obtainMessage(MSG_DECODE);
                mEtcHandler.sendMessage(dlmsg);
            }
        });
        thread.start();
    }

    /**
     * HTTP通信を実行する
     * @param strUrl データ取得先URL
     * @return バイナリデータ、失敗時はnull
     */
    public static byte[] networkDownload(String strUrl) {
        byte[] byteArray = new byte[1024];
        byte[] result = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        HttpURLConnection http = null;

        try {
            URL url = new URL(strUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.connect();

            in = http.getInputStream();
            out = new ByteArrayOutputStream();
            // Copies in chunks of up to 1024 bytes until read returns -1; for example, a 2500-byte
            // body arrives as 1024, 1024 and 452 bytes.
            while (true) {
                int size = in.read(byteArray);
                if (size == -1) {break;}
                out.write(byteArray, 0, size);
            }
            result = out.toByteArray();
        } catch (Exception e) {
            // Any URL, connection or read error ends up here with result still null.
            e.printStackTrace();
        }

        // Cleanup runs after both success and failure; each step has its own try, so one failure
        // does not skip the others.
        if (http != null) {
            try {
                http.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null if anything failed before toByteArray; otherwise the whole body, which may be
        // empty.
        return result;
    }
}
