/*
 * Fetches network time off the main thread: loadInBackground asks an NTP pool through SntpClient
 * and wraps its readings in an NtpResult, and onStartLoading forces that load each time the loader
 * starts.
 */
package jp.norvemex.sysalor.util.ntp;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class NtpLoader extends AsyncTaskLoader<NtpResult> {

    private static final String HOST = "pool.ntp.org";
    private static final int TIMEOUT = 10000;

    public NtpLoader(Context context) {
        super(context);
    }

    @Override
    public NtpResult loadInBackground() {
        SntpClient client = new SntpClient();

        boolean requestSuccess = client.requestTime(HOST, TIMEOUT);
        NtpResult result;
        // A failed request yields the no-argument NtpResult instead of null, so callers always
        // receive a result.
        if (!requestSuccess) {
            result = new NtpResult();
        } else {
            result = new NtpResult(client.getNtpTime(), client.getNtpTimeReference(), client.getRoundTripTime());
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }
}
