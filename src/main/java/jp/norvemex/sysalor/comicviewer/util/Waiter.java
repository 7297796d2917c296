/*
 * Runs a one-shot delayed callback: start posts a Runnable to a Handler, and cancel removes the
 * pending post. After waitMilliSeconds the Runnable clears the waiting flag and notifies the
 * listener. The Handler binds to the Looper of the thread that constructs the Waiter, so the
 * callback runs on that thread.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.os.Handler;

/**
 * 処理待ちを行うクラスです。
 */
public class Waiter {
    /**
     * 処理待ち完了の通知を行うリスナーのインターフェイスです。
     */
    public interface OnWaitCompletedListener {
        /**
         * 処理待ちが完了した時に呼び出されます。
         */
        public void onWaitCompleted();
    }

    /**
     * The no-argument Handler needs a Looper on the constructing thread.
     */
    private final Handler handler = new Handler();

    private final Runnable runnable = new Runnable() {
        public void run() {
            // 処理待ち完了とします。
            waiting = false;
            // The listener is read only when the delay ends, so it can be set or replaced after
            // start.
            if (listener != null) {
                listener.onWaitCompleted();
            }
        }
    };

    /**
     * 待ち時間(ms)
     */
    private final int waitMilliSeconds;

    /**
     * 処理待ち状態の場合に true, 処理待ち状態でない場合に false が設定されます。
     */
    private boolean waiting = false;

    /**
     * 通知を行うリスナー
     */
    private OnWaitCompletedListener listener;

    /**
     * 通知を行うリスナーを設定します。
     * @param listener 通知を行うリスナー
     */
    public void setOnWaitCompletedListener(OnWaitCompletedListener listener) {
        this.listener = listener;
    }

    /**
     * コンストラクタです。
     * @param waitMilliSeconds 待ち時間(ms)
     */
    public Waiter(int waitMilliSeconds) {
        this.waitMilliSeconds = waitMilliSeconds;
    }

    /**
     * 処理待ち状態を開始します。
     */
    public void start() {
        waiting = true;
        // Calling start again while waiting posts a second run. cancel removes every pending post
        // of this runnable.
        handler.postDelayed(runnable, waitMilliSeconds);
    }

    /**
     * 処理待ち状態をキャンセルします。
     */
    public void cancel() {
        if (waiting) {
            waiting = false;
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 処理待ち状態を確認します。
     * @return 処理待ち状態の場合は true, 処理待ち状態でない場合は false が返されます。
     */
    public boolean isWaiting() {
        return waiting;
    }
}
