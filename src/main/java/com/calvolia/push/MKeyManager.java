/*
 * Gives the host app static entry points to a push client whose state lives in static fields, so
 * initPush must run first. initPush stores the context, builds one shared MKeyNetwork, creates the
 * message map and starts MKeyService with the register action, and the other methods read those
 * fields. messageToNotification shows a message in the status bar and records it under its
 * notification id. When that notification is tapped, MKeyService passes the id back to
 * clickMessage, which looks the message up and hands it to the listener.
 */
package com.calvolia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 对外提供推送开发包基本调用的接口
 * 
 * 
 */
public class MKeyManager {
    protected static MKeyNetwork sMKeyNetwork;
    private static MKeyMessageLtr sMKeyMsgLtr;
    private static Context sContext;
    private static String TAG = "MKeyPushLog";
    /**
     * Keyed by notification id, the same id passed to NotificationManager.notify and put in the
     * click intent's "NID" extra.
     */
    private static Map<Integer, MKeyMessage> sPushMessages; // 存放当前所有Message的集合


    /**
     * 初始化推送服务,该方法是每次启动时必定调用的一个方法,该方法内部启动服务向服务端进行注册
     * 
     * @param pContext
     *            当前上下文
     * @param pLtr
     *            实现的消息接口监听
     */
    public static void initPush(Context pContext, MKeyMessageLtr pLtr) {
        // 注册网络服务
        if (pContext == null) {
            Log.e(TAG, "initPush methods of the pContext parameter is empty!");
            return;
        }
        sContext = pContext;
        // Only the first call builds the network object, so a later initPush with another listener
        // replaces the click listener below but not the one the network reports the token and
        // messages to.
        if (sMKeyNetwork == null) {
            sMKeyNetwork = new MKeyNetwork(pContext, pLtr);
        }
        if (sPushMessages == null) {
            sPushMessages = new HashMap<Integer, MKeyMessage>();
        }
        sMKeyMsgLtr = pLtr;
        Intent _intent = new Intent(pContext, MKeyService.class);
        _intent.setAction(MKeyNetwork.TYPE_REGISTER);
        pContext.startService(_intent);
    }

    protected static MKeyNetwork getMKeyNetwork() {
        return sMKeyNetwork;
    }

    /**
     * 设置轮询时间的时长默认两分钟
     * 
     * @param pInterval
     *            ,当前轮询时间
     */
    public static void setInterval(long pInterval) {
        if (sMKeyNetwork == null) {
            Log.e(TAG, "You must perform the initPush method before this!");
            return;
        }
        sMKeyNetwork.setInterval(pInterval);
    }

    /**
     * Starts at 1 and is raised only when isCover is false, so a covering notification reuses the
     * current id and replaces both the shown notification and its map entry. For example the
     * sequence cover, cover, no cover, cover gives ids 1, 1, 2, 2.
     */
    private static int sNotificationId = 1;

    /**
     * 将Message转成通知栏的显示,本方法为自定义方法.
     * 
     * @param pMessage
     *            ,Message实体
     * @param isCover
     *            ,true:每条新推送信息会直接覆盖上一条显示 false:每条新的推送信息会在通知栏叠加显示
     */
    public static void messageToNotification(MKeyMessage pMessage,
            boolean isCover) {
        if (pMessage == null) {
            return;
        }
        NotificationManager _notificationManager = (NotificationManager) sContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        // 应用自身的通知图标资源
        notification.icon = sContext.getApplicationInfo().icon;
        notification.defaults = Notification.DEFAULT_SOUND;
        // 点击后自动取消
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent i = new Intent(sContext, MKeyService.class);
        i.setAction(MKeyService.ACTION_CLICK_MSG);
        Bundle b = new Bundle();
        if (!isCover) {
            sNotificationId++;
        }
        b.putInt("NID", sNotificationId);
        i.putExtras(b);

        // 每条通知使用自己的请求码,避免所有通知共用同一个PendingIntent
        PendingIntent contentIntent = PendingIntent.getService(sContext,
                sNotificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(sContext, pMessage.getTitle(),
                pMessage.getContent(), contentIntent);
        _notificationManager.notify(sNotificationId, notification);
        sPushMessages.put(sNotificationId, pMessage);
    }

    /**
     * pId comes from the "NID" extra, which MKeyService reads with a default of 0. Ids handed out
     * here start at 1, so a missing extra finds no message and the listener receives null.
     */
    protected static void clickMessage(Context context, int pId) {
        MKeyMessage _msg = sPushMessages.get(pId);
        sMKeyMsgLtr.onClickMessage(context, _msg);
    }
    
    /**
     * 退出应用的时候请一定调用此方法,用来中断后台的一些服务
     */
    public static void onDestroy(){
        // Requires initPush to have run, since sMKeyNetwork is assigned only there.
        sMKeyNetwork.closeNetwork();
    }
}
