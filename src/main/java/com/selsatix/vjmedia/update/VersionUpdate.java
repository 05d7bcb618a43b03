/*
 * Downloads an APK into the cache directory and hands it to the system installer. onCreate reads
 * the prompt title, file URL, file name and force flag from the intent extras. A non-empty title
 * shows a confirm dialog first; otherwise the download starts at once. downAppFile copies the file
 * on a background thread and then, if the activity is still working, posts the install step to the
 * main-thread Handler. onDestroy clears the volatile mWorking flag, which stops the copy and
 * suppresses the install.
 */
package com.selsatix.vjmedia.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selsatix.vjmedia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdate extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The extras are keyed by string resources, so the sender must put them under those same
        // resource strings.
        mTitle = i.getStringExtra(getResources().getString(R.string.update_title));
        mStrFilePath = i.getStringExtra(getResources().getString(R.string.update_url));
        mStrName = i.getStringExtra(getResources().getString(R.string.update_name));
        mbForceUpdate = i.getBooleanExtra(getResources().getString(R.string.update_force), false);

        // Created in onCreate, so it is bound to the main looper and the runnable from
        // haveDownload runs on the UI thread.
        mContextHandler = new Handler();

        mWorking = true;

        if (mTitle != null && mTitle.length() > 0) {
            // 询问对话框
            showAskDialog();
        } else
            showProgressBar();
    }

    private boolean isWorking() {
        return mWorking;
    }

    private boolean isForceUpdate() {
        return mbForceUpdate;
    }

    protected void showProgressBar() {
        // 设置加载进度条
        mProgressBar = new ProgressDialog(this);
        String strDowning = getString(R.string.dn_downing);
        mProgressBar.setTitle(strDowning);
        String strWait = getString(R.string.dn_waiting);
        mProgressBar.setMessage(strWait);
        // 设置为不明确ProgressDialog这个变量只是一个进度条并不携带进度信息
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner is only configured here; downAppFile shows it and then starts the download.
        downAppFile(mStrFilePath, mStrName);
    }

    protected void downAppFile(final String url, final String fileName) {
        Log.d("VJMedia", "down app file:" + url + " name:" + fileName);
        mProgressBar.show();
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);

                boolean bDown = false;

                HttpResponse httpResponse;
                try {
                    httpResponse = client.execute(get);
                    // A status other than 200 becomes an IOException, which leaves bDown false, so
                    // the activity finishes without installing.
                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        throw new IOException("HTTP " + httpResponse.getStatusLine().getStatusCode());
                    HttpEntity entity = httpResponse.getEntity();
                    long length = entity.getContentLength();
                    Log.d("VJMedia", "file len:" + length);

                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // Overwrites any earlier cached file of the same name; ownerOnly false
                        // marks the file executable for every user.
                        File file = getStorageFile(fileName);
                        fileOutputStream = new FileOutputStream(file);
                        // 设置权限
                        file.setExecutable(true, false);

                        byte[] buf = new byte[1024];
                        int ch = -1;

                        int nDownloaded = 0;
                        long lBegin = System.currentTimeMillis();
                        long lPre = lBegin;

                        // Copies chunks of 1024 bytes until read returns zero or less, or until
                        // mWorking is cleared; in that second case the partial file stays and no
                        // install follows.
                        while (true) {

                            ch = is.read(buf);

                            nDownloaded += ch;
                            long lNow = System.currentTimeMillis();

                            // Logs at most once a second and once more at the end. For example,
                            // 3,145,728 bytes after 2000 ms gives 1,572,864 B/s, which is above
                            // 1024 and is logged as 1536 KB/s. Math.max keeps the divisor at least
                            // 1 ms.
                            if ((lNow - lPre >= 1000) || ch <= 0) {
                                // 计算平均网速
                                int nSpeed = (int) (nDownloaded * 1000L / Math.max(1, lNow - lBegin));
                                if (nSpeed > 1024) {
                                    nSpeed = (int) (nSpeed / 1024.0);

                                    Log.d("VJMedia", "Http download average speed:" + nSpeed
                                            + "KB/s");
                                } else {
                                    Log.d("VJMedia", "Http download average speed:" + nSpeed
                                            + "B/s");
                                }
                                lPre = lNow;
                            }

                            if (ch <= 0)
                                break;

                            fileOutputStream.write(buf, 0, ch);

                            if (isWorking() == false) {
                                break;
                            }
                        }
                    } else {
                        throw new RuntimeException("isStream is null");
                    }
                    is.close();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    // Installs only when the activity is still working; if it was stopped
                    // mid-copy, bDown stays false and the activity finishes.
                    if (isWorking() == true) {
                        bDown = true;
                        haveDownload(fileName);
                    }
                } catch (ClientProtocolException e) {
                    Log.d("VJMedia", "client protocol exception:" + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("VJMedia", "IOException:" + e.getMessage());
                    e.printStackTrace();
                }
                // Reached after a success or a caught IOException or ClientProtocolException. A
                // RuntimeException, such as the null-stream case, ends the thread before this
                // point.
                client.getConnectionManager().shutdown();
                mProgressBar.cancel();
                // After a success the activity stays open, because the posted install calls finish
                // itself.
                if (bDown == false) {
                    finish();
                }
            }
        }.start();
    }

    private Handler getContextHandler() {
        return mContextHandler;
    }

    protected void haveDownload(final String fileName) {
        getContextHandler().post(new Runnable() {
            public void run() {
                mProgressBar.cancel();
                // 安装应用
                update(fileName);
            }
        });
    }

    protected File getStorageFile(String fileName) {
        return new File(getCacheDir(), fileName);
    }

    /**
     * Starts chmod 644 on the cached file as a separate process without waiting for it. It then
     * opens the file as an APK with ACTION_VIEW in a new task and closes this activity.
     */
    protected void update(String fileName) {
        File file = getStorageFile(fileName);
        String path = file.getAbsolutePath();
        // 添加文件操作权限
        String permission = "644";
        try {
            String[] command = {"chmod", permission, path};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);

        finish();
    }

    protected void showAskDialog() {
        String strTitle = getString(R.string.ins_title);
        String strBtnUp = getString(R.string.ins_btn_update);
        String strBtnLater = getString(R.string.ins_btn_later);
        Dialog dialog = new AlertDialog.Builder(VersionUpdate.this)
                .setTitle(strTitle)
                .setMessage(mTitle)

                .setPositiveButton(strBtnUp, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 显示下载进度大盒子
                        showProgressBar();
                    }
                })
                .setNegativeButton(strBtnLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When the update is forced, the later button still downloads, so the user
                        // cannot skip it; otherwise it closes the activity.
                        if (isForceUpdate())
                            showProgressBar();
                        else
                            finish();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag stops the copy loop after its current chunk and keeps haveDownload
        // from being called.
        mWorking = false;
        super.onDestroy();
    }

    private String mTitle; // 更新提示标题

    private String mStrFilePath; // 文件路径
    private String mStrName; // 文件名称

    private boolean mbForceUpdate = false; // 是否强制更新

    private ProgressDialog mProgressBar;

    private Handler mContextHandler = null;
    private volatile boolean mWorking = false;
}
