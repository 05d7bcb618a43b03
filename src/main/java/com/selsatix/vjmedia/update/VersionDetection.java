/*
 * Checks a server for a newer build of an installed package and tells a caller's Handler when one
 * exists. checkUpdate starts a background thread that waits for the network, fetches a JSON array
 * through getUpdateVerJSON and reads the first element into fields. If the server version code is
 * above the local one, showUpdateDialog prepares the prompt text and the download location, then
 * sends UPDATE_MSG_ASK. The handler then reads these values through getTitle, getFilePath,
 * getFileName and isForceUpdate. stopUpdate clears the shared mWorking flag, which ends the
 * network wait.
 */
package com.selsatix.vjmedia.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.util.ApkInfo;
import com.selsatix.vjmedia.util.NetworkState;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionDetection {
    /**
     * Also writes the package name into the static ApkConfig.Pack_Name, so the most recently built
     * instance sets it.
     */
    public VersionDetection(Context ct, String strUpdateURL,
            String strAppPackName, Handler hContextHandler) {
        mMainContext = ct;
        mStrUpdateURL = strUpdateURL;
        mContextHandler = hContextHandler;
        mAppPackName = strAppPackName;
        ApkConfig.Pack_Name = strAppPackName;
    }

    private Context getContext() {
        return this.mMainContext;
    }

    private boolean isWorking() {
        return this.mWorking;
    }

    private String getUpdateURL() {
        return this.mStrUpdateURL;
    }

    private String getAppPackName() {
        return this.mAppPackName;
    }

    private Handler getContextHandler() {
        return this.mContextHandler;
    }

    /**
     * Returns at once and does the work on a new thread, so the getters hold results only after
     * UPDATE_MSG_ASK arrives; each call starts another thread.
     */
    public void checkUpdate() {
        // 进行版本检测
        mWorking = true;
        new Thread() {
            @Override
            public void run() {
                // 检测版本更新
                // 等待网路
                while (NetworkState.isNetworkConnected(getContext()) == false
                        && isWorking() == true) {
                    // Polls once a second until a connection exists or stopUpdate clears mWorking;
                    // an interrupt also ends the wait, and the check below still runs if mWorking
                    // is true.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (mWorking == true) {
                    if (getServerVersion() == true) {
                        // 获取本地apk版本
                        int currentcode = ApkInfo.getVersionCode(getContext(),
                                getAppPackName());
                        // 判断服务器版本与本地版本
                        if (mNewVerCode > currentcode) {
                            Log.d("VJMedia",
                                    "checkToUpdate to getcurrentvercode:"
                                            + currentcode + " server:"
                                            + mNewVerCode);
                            // Only a strictly greater server code prompts: server 12 against local
                            // 11 asks, while 11 against 11 stays silent.
                            showUpdateDialog();
                        }
                    } else {
                        Log.d("VJMedia", "getServerVersion false.");
                    }
                }
            }
        }.start();
    }

    public void stopUpdate() {
        mWorking = false;
    }

    /**
     * Returns false when the fetch or array parsing throws, including on the empty body of a
     * failed request. It also returns false after resetting the fields when verCode, verName,
     * apkname or updateinfo is missing, or when verCode is not an integer. An empty array still
     * returns true and leaves the fields untouched.
     */
    private boolean getServerVersion() {
        boolean bRet = false;

        try {
            // 从URL获取更新json数据
            String newVerJSON = getUpdateVerJSON(getUpdateURL());
            JSONArray jsonArray = new JSONArray(newVerJSON);
            if (jsonArray.length() > 0) {
                JSONObject jsonObj = jsonArray.getJSONObject(0);

                try {
                    mNewVerCode = Integer
                            .parseInt(jsonObj.getString("verCode"));
                    mNewVerName = jsonObj.getString("verName");
                    mNewAPKName = jsonObj.getString("apkname");
                    mNewUpdateInfo = jsonObj.getString("updateinfo");

                    mbForceUpdate = false;
                } catch (Exception e) {
                    Log.e("VJMedia", e.getMessage());
                    mNewVerCode = -1;
                    mNewVerName = "";
                    mNewAPKName = "";
                    mNewUpdateInfo = "";
                    mbForceUpdate = false;
                    return bRet;
                }

                // forceUpdate is optional: if it is missing or not numeric, mbForceUpdate stays
                // false, and only the value 1 turns it on.
                try {
                    int nForce = Integer.parseInt(jsonObj
                            .getString("forceUpdate"));
                    if (nForce == 1) {
                        mbForceUpdate = true;
                    }
                } catch (Exception e) {
                }
            }
            bRet = true;
        } catch (Exception e) {
            Log.e("VJMedia", e.getMessage());
        }
        return bRet;
    }

    // 从远程服务或取得升级信息
    public static String getUpdateVerJSON(String serverPath) throws Exception {
        Log.d("VJMedia", "getUpdateVerJSON:" + serverPath);
        StringBuilder sb = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000); // 设置连接超时
            HttpResponse httpResponse = null;
            try {
                httpResponse = client.execute(new HttpGet(serverPath));
            } catch (Exception e) {
                Log.d("VJMedia", "catch ioexception.");
                Log.d("VJMedia", e.toString());
            }
            if (httpResponse == null) {
                return sb.toString();
            }
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"),
                        8192);
                for (String line = null; (line = reader.readLine()) != null;) {
                    sb.append(line + "\n");
                }
                reader.close();
            } else {
                Log.d("VJMedia", "entity is null");
            }
        } catch (Exception e) {
            // 发生异常 返回异常
            Log.e("VJMedia", "catch exception:" + e.getMessage());
            throw e;
        } finally {
            // Releases the client's connections on every exit, the early empty return included.
            client.getConnectionManager().shutdown();
        }
        // 返回String类型
        return sb.toString();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFilePath() {
        return mStrFilePath;
    }

    public String getFileName() {
        return mStrName;
    }

    public boolean isForceUpdate() {
        return mbForceUpdate;
    }

    /**
     * The prompt is update_tip_title, the version name, a newline, the update notes, a newline and
     * then update_upornot.
     */
    private void showUpdateDialog() {
        // 构造对话款内容
        StringBuffer sb = new StringBuffer();
        String strNewVer = getContext().getString(R.string.update_tip_title);
        sb.append(strNewVer);
        sb.append(mNewVerName);
        sb.append("\n");
        sb.append(mNewUpdateInfo);
        sb.append("\n");
        String strUpornot = getContext().getString(R.string.update_upornot);
        sb.append(strUpornot);

        if (mNewAPKName.indexOf("http://") != -1 || mNewAPKName.indexOf("https://") != -1) {
            // 网络地址
            mStrFilePath = mNewAPKName;
            int nPos = mNewAPKName.lastIndexOf("/");
            mStrName = mNewAPKName.substring(nPos + 1);
        } else {
            int nPos = getUpdateURL().lastIndexOf("/");
            mStrFilePath = getUpdateURL().substring(0, nPos + 1) + mNewAPKName;
            mStrName = mNewAPKName;
        }

        // The fields are filled before sending, because the message carries only its what code and
        // the handler must read the values through the getters.
        mTitle = sb.toString();
        Message msg = new Message();
        msg.what = VJMediaMsg.UPDATE_MSG_ASK;
        getContextHandler().sendMessage(msg);
    }

    private Context mMainContext = null;
    /**
     * Written by stopUpdate on the caller's thread and read by the worker thread.
     */
    private volatile boolean mWorking = false;
    private String mStrUpdateURL = "";
    private int mNewVerCode;
    private String mNewVerName;

    private String mNewUpdateInfo; // 更新说明
    private String mNewAPKName; // 更新APK名称
    private String mTitle; // 更新提示标题

    private String mStrFilePath; // 文件路径
    private String mStrName; // 文件名称

    private boolean mbForceUpdate = false; // 是否强制更新
    private String mAppPackName = "";
    private Handler mContextHandler = null;
}
