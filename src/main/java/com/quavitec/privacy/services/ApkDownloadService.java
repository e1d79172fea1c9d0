/*
 * Downloads an APK, writes it to the app's external downloads directory and reports progress and
 * the result through notification id 111001, local broadcasts and an EventBus event.
 * onHandleIntent builds the notification, enqueues a Retrofit call and then blocks on a one-count
 * latch. The callback hands the body to an AsyncTask that checks free space and streams the file,
 * and onDownloadComplete counts the latch down on both the success and the failure callbacks.
 * Holding the worker thread on the latch keeps the IntentService from finishing while the download
 * runs.
 */
package com.quavitec.privacy.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.ApkUpdaterInterface;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.ServiceToActivityEvent;
import com.quavitec.privacy.models.containers.ApkDownloadProgress;
import com.quavitec.privacy.receivers.AppDownloadCompletedReceiver;
import com.quavitec.privacy.utils.blanket.FilenameUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApkDownloadService extends IntentService {

    public static final String TAG = "DownloadService";
    /**
     * Assigned in onHandleIntent before the download starts; the progress and completion code that
     * runs later on other threads reads both notification fields.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Cleared by the space check in doInBackground; onDownloadComplete reads it only when no file
     * path came back, to pick the out-of-memory text over the generic error.
     */
    public boolean isFreeMemoryAvailable = true;
    /**
     * A new one-count latch is made for each handled intent; onDownloadComplete counts it down so
     * that onHandleIntent can return.
     */
    private CountDownLatch downloadLatch;

    public ApkDownloadService() {
        super("Apk Download Service");
    }

    /**
     * Retrofit delivers enqueue callbacks on the Android main thread by default, so the disk write
     * is moved into an AsyncTask; both outcomes end in onDownloadComplete, which releases the
     * latch.
     */
    private void downloadFile(final Context context, Call<ResponseBody> call, final String apkUrl) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    public String doInBackground(Void... voids) {
                        // A missing body yields null, which onDownloadComplete reports as a
                        // generic download error because the free-space flag is still set.
                        if (response.body() == null) {
                            return null;
                        }
                        // Whole megabytes, truncated: a 52,428,800-byte body gives 50.
                        int sizeInMb = (int) (response.body().contentLength() / Math.pow(1024, 2));
                        File path = Environment.getExternalStorageDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        // Free bytes are block size times available blocks, cut to whole MB below,
                        // and they must be strictly greater than the APK size, so 50 MB free for a
                        // 50 MB APK is refused.
                        long blockSize = stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();

                        // only download when the free space (in MB) exceeds the APK size
                        if (getHumanReadableFormat(blockSize * availableBlocks) > sizeInMb) {
                            return writeResponseBodyToDisk(response.body(), apkUrl);
                        } else {
                            isFreeMemoryAvailable = false;
                            // The unread body is closed so the response is released without
                            // streaming the APK.
                            response.body().close();
                            return null;
                        }
                    }

                    @Override
                    public void onPostExecute(String filePath) {
                        onDownloadComplete(context, filePath);
                    }
                }.execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure passes a null path, so the generic error notification is shown
                // and the latch is still released.
                onDownloadComplete(context, null);
            }
        });
    }

    /**
     * Integer division by 1,048,576 happens before formatting, so the result is whole megabytes
     * rounded down: 5,000,000,000 bytes gives 4768.
     */
    private long getHumanReadableFormat(long bytes) {
        DecimalFormat df = new DecimalFormat("#");
        return Long.valueOf(df.format(bytes / (1024 * 1024)));
    }

    private void initDownload(final Context context, final String apkUrl) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://apk-downloads.example/").build();

        ApkUpdaterInterface retrofitInterface = retrofit.create(ApkUpdaterInterface.class);

        Call<ResponseBody> request = retrofitInterface.downloadApk(apkUrl);
        downloadFile(context, request, apkUrl);

    }

    /**
     * Sends a 100% local broadcast, replaces the progress notification with a final one, posts the
     * apkDownloadCompleted event carrying the path (null on failure) and releases the latch as its
     * last step.
     */
    private void onDownloadComplete(Context context, String filePath) {
        SecuredSharedPreferences sp = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        ApkDownloadProgress progress = new ApkDownloadProgress();
        progress.setProgress(100);
        sendIntent(progress);
        if (filePath != null) {
            // Tapping the success notification broadcasts to AppDownloadCompletedReceiver with the
            // absolute APK path under FileURL; FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing pending intent with request code 0.
            Intent intent = new Intent(getApplicationContext(), AppDownloadCompletedReceiver.class);
            intent.putExtra("FileURL", filePath);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle("Download completed");
            notificationBuilder.setContentText("Please click to update app");
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
        } else {
            if (!isFreeMemoryAvailable) {
                notificationBuilder.setContentTitle("Not Enough Memory!");
                notificationBuilder.setContentText("App update available but not enough memory\non device to download.");
            } else {
                notificationBuilder.setContentText("Download Error");
                Intent intent = new Intent(this, FreemiumMySettingsActivity.class);
                intent.putExtra("ShowAPKUpdateDialog", true);
                PendingIntent pendingIntentError = PendingIntent.getActivity(getApplicationContext(), 10111, intent, 0);
                notificationBuilder.setContentIntent(pendingIntentError);
            }
            // Both failure branches remove DISABLE_APP_UPDATE from the secure preferences.
            sp.edit().remove("DISABLE_APP_UPDATE").apply();
            notificationBuilder.setOngoing(false);
        }
        // Cancelling and then notifying with the same id replaces the progress notification, and
        // setProgress(0, 0, false) removes its bar.
        notificationManager.cancel(111001);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(111001, notificationBuilder.build());

        ServiceToActivityEvent downloadEvent = new ServiceToActivityEvent("apkDownloadCompleted", filePath);
        EventBus.getDefault().post(downloadEvent);
        // Must stay last: once counted down, onHandleIntent returns and the service may stop.
        downloadLatch.countDown();
    }

    private void sendIntent(ApkDownloadProgress message) {
        Intent intent = new Intent("message_progress");
        intent.putExtra("download", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reports one progress step, first as a local broadcast with action message_progress and then
     * on the notification.
     */
    private void sendNotification(ApkDownloadProgress progress) {
        sendIntent(progress);
        notificationBuilder.setProgress(100, progress.getProgress(), false);
        // The MB figures are whole numbers, so the title percentage is coarser than the bar: 25 of
        // 50 MB gives 50%. A zero-MB total or an overshooting count skips the text.
        if (progress.getTotalFileSize() > 0 && progress.getCurrentFileSize() <= progress.getTotalFileSize()) {
            int cupProgress = progress.getCurrentFileSize() * 100 / progress.getTotalFileSize();
            notificationBuilder.setContentTitle("Downloaded: " + cupProgress + "%");
            notificationBuilder.setContentText(String.format(Locale.getDefault(), "Downloaded (%d/%d) MB", progress.getCurrentFileSize(), progress.getTotalFileSize()));
        }
        // The service enters the foreground only here, at the first progress report, and both
        // calls share id 111001 so a single notification is updated.
        startForeground(111001, notificationBuilder.build());
        notificationManager.notify(111001, notificationBuilder.build());
    }

    /**
     * Streams the body into a file whose name FilenameUtils takes from the URL path and returns
     * its absolute path, or null when any IOException occurs.
     */
    private String writeResponseBodyToDisk(ResponseBody body, String apkUrl) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(apkUrl);
            String filename = FilenameUtils.getName(url.getPath());

            File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            // A file of the same name is deleted so the download is written into a fresh file.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            apkFile.createNewFile();

            String filePath = apkFile.getAbsolutePath();

            byte[] fileReader = new byte[4096];
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = new BufferedInputStream(body.byteStream(), 8192);
            outputStream = new FileOutputStream(apkFile);

            long startTime = System.currentTimeMillis();
            // timeCount is the next whole second to report at, raised by one per report: the first
            // update comes after more than 1000 ms, the next after more than 2000 ms.
            int timeCount = 1;
            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                fileSizeDownloaded += read;

                int totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
                double current = Math.round(fileSizeDownloaded / (Math.pow(1024, 2)));
                // Percent of bytes read so far: 26,214,400 of 52,428,800 gives 50.
                int prog = (int) (fileSizeDownloaded * 100 / fileSize);

                long downloadTimejobDone = System.currentTimeMillis();
                long timeJob = (downloadTimejobDone - startTime);

                ApkDownloadProgress progress = new ApkDownloadProgress();
                progress.setTotalFileSize(totalFileSize);
                // report progress roughly once per elapsed second
                if (timeJob > 1000 * timeCount) {
                    progress.setCurrentFileSize((int) current);
                    progress.setProgress(prog);
                    sendNotification(progress);
                    timeCount++;
                }
                outputStream.write(fileReader, 0, read);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return filePath;
        } catch (MalformedURLException e) {
            e.getLocalizedMessage();
            e.printStackTrace();
            return null;
        } catch (SSLException e) {
            e.getLocalizedMessage();
            return null;
        } catch (IOException e) {
            e.getLocalizedMessage();
            e.printStackTrace();
            return null;
        } finally {
            // Closes the streams on error paths; on success they are already closed and
            // closeQuietly ignores any error from closing again.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and waits on the latch until
     * the asynchronous download has finished.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle("Download")
                .setContentText("Downloading File")
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_file_download_white_24dp))
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setAutoCancel(true);
        notificationManager.notify(111001, notificationBuilder.build());

        // apkUrl must be an absolute URL, because writeResponseBodyToDisk parses it with
        // java.net.URL to name the file.
        String apkUrl = intent.getStringExtra("apkUrl");

        downloadLatch = new CountDownLatch(1);
        initDownload(getApplicationContext(), apkUrl);
        try {
            downloadLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        notificationManager.cancel(111001);
    }
}
