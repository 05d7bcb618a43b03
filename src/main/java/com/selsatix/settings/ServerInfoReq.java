/*
 * Fetches a server list with one HTTP GET on a new thread and reports the parsed ServerList or a
 * failure to a ServerReqCallback. Each startReq call starts its own thread and both callbacks run
 * on that thread, so receivers must move any UI work to the main thread.
 */
package com.selsatix.settings;

import android.util.Log;

import com.selsatix.config.Config;
import com.selsatix.settings.dummy.ServerList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ServerInfoReq {
    private ServerReqCallback sSvrReqCB = new ServerReqCallback() {
        public void ServerReqSucceed(ServerList sl)
        {
            
        }

        public void ServerReqFailed()
        {
            
        }
    };
    protected String mStrUrl = "";
    protected ServerReqCallback mSvrReqCB = sSvrReqCB;
    
    public interface ServerReqCallback {
        void ServerReqSucceed(ServerList sl);
        void ServerReqFailed();
    }
    
    public ServerInfoReq(String url,ServerReqCallback srcb)
    {
        mStrUrl = url;
        // A null srcb is allowed; startReq then calls no callback at all.
        mSvrReqCB = srcb;
    }
    public void startReq()
    {
        // Copied into a final local so the anonymous thread can capture it, and later changes to
        // mStrUrl do not affect a running request.
        final String strNewUrl = mStrUrl;
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
        		try {
                    // Bounds only connection setup, at 20000 ms, i.e. 20 seconds.
                    HttpConnectionParams.setConnectionTimeout(
                            client.getParams(), 20000);
                    HttpResponse response = null;
                    // Execution errors are logged and leave response null, which falls through to
                    // the failure callback below.
                    try {
                        response = client.execute(new HttpGet(strNewUrl));
                    } catch (Exception e) {
                        Log.d("VJMedia", e.toString());
                    }
                    if(response != null)
                    {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            if(mSvrReqCB != null)
                            {
                                // Parsing happens inside the outer try, so a parse error, or an
                                // exception thrown by ServerReqSucceed itself, is caught and leads
                                // to ServerReqFailed as well.
                                ServerList svrList = new ServerList(entity.getContent());
                                mSvrReqCB.ServerReqSucceed(svrList);
                            }
                            // Returning skips the failure call; the finally block still shuts down
                            // the client.
                            return ;
                        }
                        else
                        {
                            Log.d("VJMedia", "entity is null");
                        }
                    }
                    else
                    {
                        Log.d(Config.TAG, "response is null");
                    }
                } catch (Exception e) {
                    Log.e("VJMedia","catch exception:"+e.getMessage());
                } finally {
                    client.getConnectionManager().shutdown();
                }

                if(mSvrReqCB != null)
                 {
                     mSvrReqCB.ServerReqFailed();
                 }
            }
        }.start();
    }
    
}
