package com.calvolia.push;

/**
 * 推送信息的实体类
 * 
 * 
 */
public class MKeyMessage {
    // 自定义消息类

    private String mTitle; // 推送标题

    private String mContent; // 推送内容

    private String mAction; // 点击后的活动动作

    private String mType; // 推送的类型

    private String mID; // 推送信息对应的编号ID

    /**
     * Only the content is set here. Title, ID, action and type stay null until the package setters
     * fill them in.
     */
    protected MKeyMessage(String pContent) {
        mContent = pContent;
    }

    /**
     * 获取改条推送消息的ID
     * 
     * @return
     */
    public String getID() {
        return mID;
    }

    /**
     * 设置该推送消息唯一编号
     * 
     * @param pID
     */
    protected void setID(String pID) {
        // The setters are protected, so code outside this package can only read a message.
        this.mID = pID;
    }

    /**
     * 获取推送消息的标题
     * 
     * @return
     */
    public String getTitle() {
        return mTitle;
    }

    protected void setTitle(String pTitle) {
        this.mTitle = pTitle;
    }

    /**
     * 获取推送的内容
     * 
     * @return
     */
    public String getContent() {
        return mContent;
    }

    /**
     * 设置推送的内容
     * 
     * @param pContent
     */
    protected void setContent(String pContent) {
        this.mContent = pContent;
    }

    /**
     * 获取推送的动作
     * 
     * @return
     */
    public String getAction() {
        return mAction;
    }

    /**
     * 设置推送的动作
     * 
     * @param pAction
     */
    protected void setAction(String pAction) {
        this.mAction = pAction;
    }

    /**
     * 获取推送信息的类型,自定义的类型
     * 
     * @return
     */
    public String getType() {
        return mType;
    }

    /**
     * 设置推送信息的类型
     * 
     * @param pType
     */
    protected void setType(String pType) {
        this.mType = pType;
    }

}
