/*
 * Talks to the push server over HTTP POST and turns its JSON replies into listener callbacks. The
 * constructor reads the app id and server URL from manifest meta-data, collects device details,
 * derives a token from them and reports it at once. startNetConnect drives a chain on one thread:
 * a register request, then on an accepted status an alt request whose response is read as a stream
 * of CRLF-separated JSON objects, then on a heartbeat a loop request whose messages, commands and
 * groups reach the listener. Each request builds a new HttpClient into a shared field, and a
 * non-200 status hands polling to a repeating AlarmManager alarm.
 */
package com.calvolia.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现与推送服务器进行交互的网络类
 * 
 * 
 */
class MKeyNetwork {
    private static String TAG = "MKeyPushLog";

    private String mServiceURL; // 服务地址

    private String mToken; // Token值

    /**
     * In milliseconds, so the default 120000 ms is two minutes. startLoopConnect reads it when it
     * schedules the alarm, so a change takes effect at the next scheduling.
     */
    private long mInterval = 120000L; // 轮询时间

    private static String sPlatform = "Android";// 操作系统平台

    private static String sPhonemodel; // 手机型号

    private static String sScreen; // 手机屏幕大小

    private static String sIMSI; // SIMi手机卡标示码

    private static String sIMEI; // 手机IMEI码

    private String mAppid; // 开发者的appid

    private Context mContext;

    /**
     * Used for the connect timeout, the read timeout and the SSL handshake timeout.
     */
    private int TIMEOUT = 1200000; // 20分钟超时

    protected static final String TYPE_REGISTER = "MKEYPUSH__REGISTER";

    protected static final String TYPE_LOOP = "MKEYPUSH__LOOP";

    protected static final String TYPE_ALT = "MKEYPUSH__ALT";

    private HttpClient mHttpClient;

    // 当前监听对象
    private MKeyMessageLtr mMessageLtr;

    // 当前次数
    private int mTimes = 1;

    // 当前最大次数
    private int MAX_TIMES = 3;

    // 断线自动重连的基准时间 第一次是基准时间 之后每次等待时间翻倍
    private int AUTO_RECONNECTTIME = 30 * 1000;

    /**
     * 初始化开发者提供的配置信息
     * 
     * @param pContext
     */
    private void initConfig(Context pContext) {
        try {
            ApplicationInfo appInfo = pContext.getPackageManager()
                    .getApplicationInfo(pContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Both values are read from manifest meta-data. A missing key, or no meta-data at all,
            // leaves the field null, and a null URL stops startNetConnect before any request is
            // sent.
            Bundle _metaData = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;
            mAppid = _metaData.getString("DHPUSH_APPID");
            if (mAppid == null) {
                Log.e(TAG, "DHPush appid is null!!!");
            }

            mServiceURL = _metaData.getString("DHPUSH_SERIVCEURI");
            if (mServiceURL == null) {
                Log.e(TAG, "DHPush sServiceUri is null!!!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Both fields then stay null, with the same effect as missing meta-data.
            e.printStackTrace();
        }
    }

    protected String getServiceURL() {
        return mServiceURL;
    }

    protected String getAppid() {
        return mAppid;
    }

    /**
     * initConfig must run before initNetWork, because the token folds in mAppid. The listener's
     * onInitfinsh is therefore called during construction, on the caller's thread, before initPush
     * stores its own listener or starts the service.
     */
    protected MKeyNetwork(Context pContext, MKeyMessageLtr pLtr) {
        mContext = pContext;
        mMessageLtr = pLtr;
        initConfig(pContext);
        initNetWork();
    }

    protected void initNetWork() {
        // 进行初始化网络参数
        TelephonyManager _telephonyMgr = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // These device fields are static, so every instance shares them and each new instance
        // overwrites them.
        sIMEI = _telephonyMgr.getDeviceId();
        sIMSI = _telephonyMgr.getSubscriberId();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Height comes before width, so a portrait 1080 by 1920 screen gives "1920*1080".
        sScreen = dm.heightPixels + "*" + dm.widthPixels;

        sPhonemodel = Build.MODEL; // 手机型号
        // 生成md5
        Md5 _md5 = new Md5();
        String _packageName = mContext.getPackageName();
        // The input is appid, package name and IMEI joined in that order. A null appid or IMEI
        // is joined as the text "null".
        mToken = _md5.getMD5ofStr(mAppid + _packageName + sIMEI);
        mMessageLtr.onInitfinsh(mToken);
    }

    /**
     * 
     * @param pType
     * 
     */
    protected void startNetConnect(String pType) {

        if (mMessageLtr == null) {
            Log.e(TAG, "mMessageLtr is null!");
            return;
        }

        String _url = mServiceURL;
        if (_url == null) {
            Log.e(TAG, "ServiceURL is null!");
            return;
        }

        boolean isHttps = _url.startsWith("https");

        HttpPost _post = null;

        // Any type other than register or alt is sent as a loop request.
        if (pType.equals(TYPE_REGISTER)) {
            _post = getRegisterPost(_url);
        } else if (pType.equals(TYPE_ALT)) {
            _post = getALTPost(TYPE_ALT, _url);
        } else {
            _post = getALTPost(TYPE_LOOP, _url);
        }

        // A fresh client replaces the field on every call. closeNetwork and the
        // closeExpiredConnections calls therefore reach only the client of the latest request.
        mHttpClient = createHttpClient(isHttps);
        // 开始Post连接
        try {
            HttpResponse _response = mHttpClient.execute(_post);
            int statusCode = _response.getStatusLine().getStatusCode();
            switch (statusCode) {
            case HttpStatus.SC_OK:
                // 连接成功后重置重连次数
                mTimes = 1;
                HttpEntity _entity = _response.getEntity();
                // The alt reply is read as a stream, possibly gzip-compressed, because its objects
                // arrive over time. The other replies are read whole as UTF-8 text.
                if (pType.equals(TYPE_ALT)) {
                    altMessage(getUngzippedContent(_entity));
                } else {
                    String message = EntityUtils.toString(_entity, "utf8");
                    parseSucceedHandle(message, pType);
                }
                break;

            default:
                // Any status other than 200 ends the chain and schedules the repeating loop alarm.
                startLoopConnect();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only transport failures are retried. JSON errors and other exceptions, such as a
            // NumberFormatException from a non-numeric register status, are printed and the chain
            // stops.
            if (e instanceof ClientProtocolException
                    || e instanceof IOException) {
                // 这里应该启动重连机制
                long _nextconnecttime = System.currentTimeMillis()
                        + (AUTO_RECONNECTTIME * (1 << mTimes)) / 2;
                // With the 30000 ms base, the wait before the second try is 30000 * 2 / 2 = 30000
                // ms and before the third is 30000 * 4 / 2 = 60000 ms. Once mTimes reaches 3, a
                // further failure is not retried.
                if (mTimes < MAX_TIMES) {
                    // The thread spins on the clock until the deadline passes, then repeats the
                    // same request type.
                    while (System.currentTimeMillis() <= _nextconnecttime) {
                        // 无限循环到下次连接时间 然后再执行
                    }
                    mTimes++;
                    startNetConnect(pType);
                }
            }
        }
    }

    /**
     * Handles one JSON object per call, and pType decides how it is read. Register and alt replies
     * can start the next request from inside this call, so register, alt and loop run nested on
     * the same thread.
     */
    private void succeedHandle(String pMessage, String pType)
            throws JSONException {

        JSONObject _result = new JSONObject(pMessage);
        if (pType.equals(MKeyNetwork.TYPE_REGISTER)) {
            String _code = _result.optString("status");
            // A missing or non-numeric status makes parseInt throw NumberFormatException, which
            // startNetConnect prints without retrying.
            int _status = statusCode(_code);
            mHttpClient.getConnectionManager().closeExpiredConnections();
            // Only status 0 or 1003 moves on to the alt request; any other status ends the chain
            // here.
            if (_status == 0 || _status == 1003) {
                startNetConnect(MKeyNetwork.TYPE_ALT);
            }
        } else if (pType.equals(MKeyNetwork.TYPE_LOOP)) {
            // 轮询连接
            parseMessageJson(_result);
        } else if (pType.equals(MKeyNetwork.TYPE_ALT)) {
            String _type = _result.optString("type");
            // Only a heartbeat object whose content is "yes" starts a loop request; other alt
            // objects are ignored.
            if (_type != null && _type.equals("hb")) {
                String _content = _result.optString("content");
                if (_content != null && _content.equals("yes")) {
                    // 心跳确认后开始轮询
                    startNetConnect(MKeyNetwork.TYPE_LOOP);
                }
            }
        }
    }

    private void parseSucceedHandle(String pMessage, String pType)
            throws JSONException {
        if (pMessage == null)
            return;
        // One body may hold several objects, one per CRLF-separated line. If a piece fails to
        // parse, the pieces before it have already been handled and the ones after it are skipped.
        int _index = pMessage.indexOf("\r\n");
        if (_index != -1) {
            String[] _texts = pMessage.split("\r\n");
            for (String _s : _texts) {
                succeedHandle(_s, pType);
            }
        } else {
            succeedHandle(pMessage, pType);
        }
    }

    /**
     * Dispatches on "type". A cmd with content reg re-registers, a cmd with content bomb calls
     * onBombMessage, msg and custom become an MKeyMessage, and group recurses into each element of
     * its content array. Other types and commands are dropped.
     */
    private void parseMessageJson(JSONObject pResult) {
        // 解析消息JSON
        String _type = pResult.optString("type");
        if (_type != null && _type.equals("cmd")) {
            String _content = pResult.optString("content");
            if (_content != null && _content.equals("reg")) {
                // 服务器发送重新注册指令
                mHttpClient.getConnectionManager().closeExpiredConnections();
                startNetConnect(TYPE_REGISTER);
            } else if (_content != null && _content.equals("bomb")) {
                mMessageLtr.onBombMessage();
            }
        } else if (_type != null && (_type.equals("msg") || _type.equals("custom"))) {
            // 普通消息或者自定义消息
            MKeyMessage _message = parseMessage(pResult);
            mMessageLtr.onPushMessage(_message);
        } else if (_type != null && _type.equals("group")) {
            // Each element is handled as a full object, so a group can hold commands, messages or
            // further groups.
            JSONArray _array = pResult.optJSONArray("content");
            for (int i = 0; i < _array.length(); i++) {
                parseMessageJson(_array.optJSONObject(i));
            }
        }
    }

    private MKeyMessage parseMessage(JSONObject pMessage) {
        // optString gives an empty string rather than null for a missing key, so no field of the
        // result is null.
        MKeyMessage _message = new MKeyMessage(pMessage.optString("content"));
        _message.setTitle(pMessage.optString("title"));
        _message.setID(pMessage.optString("id"));
        _message.setAction(pMessage.optString("action"));
        _message.setType(pMessage.optString("type"));
        return _message;
    }

    protected HttpPost getRegisterPost(String pUri) {
        HttpPost _post = new HttpPost(pUri);
        try {
            // stripNulls leaves out any field whose value is null; for example no imsi field is
            // sent when getSubscriberId returned null.
            _post.setEntity(new UrlEncodedFormEntity(stripNulls(
                    new BasicNameValuePair("action", "register"),
                    new BasicNameValuePair("appid", mAppid),
                    new BasicNameValuePair("token", mToken),
                    new BasicNameValuePair("platform", sPlatform),
                    new BasicNameValuePair("phonemodel", sPhonemodel),
                    new BasicNameValuePair("imei", sIMEI),
                    new BasicNameValuePair("imsi", sIMSI),
                    new BasicNameValuePair("screensize", sScreen)), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return _post;
    }

    /**
     * Blocks reading until the server ends the stream, so the calling thread stays here for the
     * whole connection. A heartbeat handled mid-stream starts the loop request from inside this
     * loop.
     */
    private void altMessage(InputStream is) throws IOException, JSONException {
        String text = null;
        int len = 0;
        // Reads of up to 10 * 1024 = 10240 bytes are joined until the text parses, so a JSON
        // object may arrive split across several reads.
        byte[] buffer = new byte[1024 * 10];
        if (is != null) {
            ByteArrayOutputStream _received = new ByteArrayOutputStream();
            // 读到流结束为止
            while ((len = is.read(buffer)) > -1) {
                _received.write(buffer, 0, len);
                // Bytes rather than text are kept between reads, so a multi-byte UTF-8 character
                // cut at a read boundary decodes correctly once the rest of it arrives.
                text = new String(_received.toByteArray(), "utf8");
                Log.d(TAG, text);
                try {
                    parseSucceedHandle(text, TYPE_ALT);
                    _received.reset();
                } catch (JSONException e) {
                    // The last object is not all here yet. The pieces before the last CRLF were
                    // handled, so only the rest is kept and joined with the next read.
                    int _end = text.lastIndexOf("\r\n");
                    // _end is a char index but the buffer holds bytes, so the handled prefix is
                    // re-encoded to count its bytes. For example with "A\r\nB", where A is ten
                    // single-byte characters and B is incomplete, _handled is 12 and only B's
                    // bytes are kept. With no CRLF, _handled is 0 and the whole buffer stays.
                    int _handled = _end < 0 ? 0
                            : text.substring(0, _end + 2).getBytes("utf8").length;
                    byte[] _read = _received.toByteArray();
                    _received.reset();
                    _received.write(_read, _handled, _read.length - _handled);
                }
            }
            _received.close();
        }
    }

    protected HttpPost getALTPost(String pType, String pUri) {
        HttpPost _post = new HttpPost(pUri);
        try {
            String _type = null;
            // Both request kinds send only the action and the token; only alt adds the keepAlive
            // Connection header.
            if (pType.equals(TYPE_ALT)) {
                _post.addHeader("Connection", "keepAlive");
                _type = "alt";
            } else {
                _type = "pol";
            }
            
            _post.setEntity(new UrlEncodedFormEntity(stripNulls(
                    new BasicNameValuePair("action", _type),
                    new BasicNameValuePair("token", mToken)), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return _post;
    }

    // HTTP REQUEST PARAMS
    private List<NameValuePair> stripNulls(NameValuePair... nameValuePairs) {
        // Keeps the given order and drops each pair whose value is null, so an absent value leaves
        // its field out of the form.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < nameValuePairs.length; i++) {
            NameValuePair param = nameValuePairs[i];
            if (param.getValue() != null) {
                params.add(param);
            }
        }
        return params;
    }

    private int statusCode(String pCode) {
        int _status = Integer.parseInt(pCode);
        // Logs codes 0, 1 and 2 and returns every code unchanged, so 1003 and other codes pass
        // through without a log line.
        switch (_status) {
        case 0:
            Log.d(TAG, "OK");
            break;
        case 1:
            Log.e(TAG, "Server is missing some things");
            break;
        case 2:
            Log.e(TAG, "error the AppKey or AppId");
        }
        return _status;
    }

    // HTTP responses.getEntity().getContent()
    protected static InputStream getUngzippedContent(HttpEntity entity)
            throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null)
            return responseStream;
        Header header = entity.getContentEncoding();
        if (header == null)
            return responseStream;
        String contentEncoding = header.getValue();
        if (contentEncoding == null)
            return responseStream;
        // Content-Encoding is matched by substring, so any value containing "gzip" is wrapped in
        // GZIPInputStream. A missing header or value returns the raw stream.
        if (contentEncoding.contains("gzip"))
            responseStream = new GZIPInputStream(responseStream);
        return responseStream;
    }

    protected void startLoopConnect() {
        AlarmManager alarm = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        Intent _intent = new Intent(mContext, MKeyService.class);
        _intent.setAction(TYPE_LOOP);
        // Request code 0 and the same action make every call produce a matching PendingIntent, and
        // AlarmManager replaces an alarm set with a matching one, so repeated calls keep a single
        // alarm. It fires at once and then every mInterval ms, waking the device, and each firing
        // starts MKeyService with the loop action.
        PendingIntent _pendingIntent = PendingIntent.getService(mContext, 0,
                _intent, 0);
        long _firsttime = SystemClock.elapsedRealtime();
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, _firsttime,
                mInterval, _pendingIntent);
    }

    protected void setInterval(long pInterval) {
        mInterval = pInterval;
    }

    /** 创建HttpClient **/
    protected DefaultHttpClient createHttpClient(boolean pIsHttps) {
        // Only one scheme is registered, matching the server URL: https on port 443 or http on
        // port 80. These ports apply when the URL names none.
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        // 根据协议注册对应的 scheme
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        if (pIsHttps) {
            // No SSL session cache is passed, and hostnames are then matched with Apache
            // HttpClient's browser-compatible rules.
            SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory
                    .getHttpSocketFactory(TIMEOUT, null);
            sslSocketFactory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            supportedSchemes.register(new Scheme("https", sslSocketFactory,
                    443));
        } else {
            supportedSchemes.register(new Scheme("http", sf, 80));
        }
        // 创建 HttpParams 以用来设置 HTTP 参数（这一部分不是必需的）
        final HttpParams httpParams = createHttpParams(pIsHttps);
        HttpClientParams.setRedirecting(httpParams, true);
        // 创建一个ClientConnManager来设置我们的方案 并创建一个 HttpClient
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                httpParams, supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

    protected HttpParams createHttpParams(boolean pIsHttps) {
        final HttpParams params = new BasicHttpParams();
        // 设置一些基本参数
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        // HTTPS 连接的额外参数
        if (pIsHttps) {
            // Pool limits and protocol settings are set only for https; the http client keeps the
            // connection manager's defaults.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 5);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                    new ConnPerRouteBean(3));
            // Turns off Expect: 100-continue, so the form body goes out with the headers without
            // waiting for an interim reply.
            params.setParameter("http.protocol.expect-continue", false);
            params.setBooleanParameter("http.protocol.expect-continue", false);
            HttpProtocolParams
                    .setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf8");
        }
        return params;
    }

    protected void closeNetwork() {
        // Reaches only the client of the latest request and closes only its expired pooled
        // connections. mHttpClient is set only after startNetConnect has built a client.
        mHttpClient.getConnectionManager().closeExpiredConnections();
    }
}
