package com.calvolia.push;

import android.content.Context;

/**
 * 实现该接口会完成对推送消息的回调
 * 
 * 
 */
public interface MKeyMessageLtr {
    /**
     * 推送初始化完成后回调该方法并传入Token值
     * 
     * @param pToken
     */
    public void onInitfinsh(String pToken);

    /**
     * 当推送接收到消息的回调该方法
     * 
     * @param pMessage
     */
    public void onPushMessage(MKeyMessage pMessage);

    /**
     * 接收到爆仓消息后的回调方法
     */
    public void onBombMessage();

    /**
     * 点击通知栏消息后的回调
     * 
     * @param context 上下文
     * @param pMessage 消息体
     */
    public void onClickMessage(Context context, MKeyMessage pMessage);
}
