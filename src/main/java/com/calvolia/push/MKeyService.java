/*
 * Runs push network work and notification clicks off the main thread. Each start intent goes to a
 * new thread, where handleIntent dispatches on its action. Register and loop actions call into the
 * shared MKeyNetwork, which initPush must already have created, and a click passes the
 * notification id to MKeyManager; other actions are ignored.
 */
package com.calvolia.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 网络连接的服务类
 * 
 * 
 */
public class MKeyService extends Service {

    protected static final String ACTION_CLICK_MSG = "MKEYPUSH__ACTION_CLICK";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        if(intent != null) {
            // startNetConnect can block on network reads and retry waits, so every intent gets its
            // own thread.
            new Thread(){
                public void run() {
                    handleIntent(intent);
                }
                
            }.start();
        }
    }

    public void handleIntent(Intent intent) {
        String _action = intent.getAction();
        if (_action != null && _action.equals(MKeyNetwork.TYPE_REGISTER)) {
            // 启动注册
            MKeyManager.getMKeyNetwork().startNetConnect(
                    MKeyNetwork.TYPE_REGISTER);
        } else if (_action != null && _action.equals(MKeyNetwork.TYPE_LOOP)) {
            // 启动短轮询
            MKeyManager.getMKeyNetwork().startNetConnect(MKeyNetwork.TYPE_LOOP);
        } else if (_action != null && _action.equals(ACTION_CLICK_MSG)) {
            // 点击了消息
            int _id = intent.getIntExtra("NID", 0);
            MKeyManager.clickMessage(getApplicationContext(), _id);
        }
        
    }
}
