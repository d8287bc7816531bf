package app.service.bridge;

import android.app.Activity;

public interface JsBridge {
    /**
     * 设置宿主 Activity
     * @param activity 宿主 Activity
     */
    void setActivity(Activity activity);
    /**
     * 执行JS回调
     * @param type 回调类型
     * @param json 要传递的数据
     */
    void callback(String type, String json);

    /**
     * In the Cocos bridge, calls arriving after onReady are queued until flush.
     */
    void onReady();

    void flush();

    /** Hands a value to the game under key. */
    void put(String key, String value);
}
