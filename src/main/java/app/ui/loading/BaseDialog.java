/*
 * Abstract dialog that sets a layout supplied by the subclass, lets the subclass bind its views,
 * and then sizes its window. Showing and dismissing are both guarded by isActivityFinished. That
 * check looks at the dialog's own context, or, when that is not an Activity, at the context
 * returned by getHostContext. A host that is not an Activity is treated as finished.
 */
package app.ui.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义Dialog基类
 *
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before initViews so that subclass findViewById calls can
        // find the inflated views.
        setContentView(getLayoutId());

        initViews();

        // 配置窗口属性
        configureWindow();
    }


    /**
     * 初始化视图
     */
    public abstract void initViews();

    /**
     * 获取布局文件Id
     */
    public abstract int getLayoutId();

    @Override
    public void show() {
        if (isActivityFinished()) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {

        // Dismissal only happens while the dialog is showing and its host Activity is alive; in
        // every other case the call is ignored.
        if (isShowing() && !isActivityFinished()) {

            super.dismiss();
        }
    }

    /**
     * 获取实例化该Dialog的上下文
     */
    public abstract Context getHostContext();

    /**
     * 配置窗口属性，将窗口背景设置为透明，宽度设为屏幕较短边，高度设为屏幕较长边，居中显示
     */
    public final void configureWindow() {
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams wlp = window.getAttributes();

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int width = dm.widthPixels;

        int height = dm.heightPixels;

        // For example, 1920x1080 and 1080x1920 both give a width of 1080 and a height of 1920, so
        // orientation does not change the requested window size.
        int screenWidth = width > height ? height : width;

        int screenHeight = width > height ? width : height;

        wlp.width = screenWidth;

        wlp.height = screenHeight;

        window.setAttributes(wlp);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * 只有当持有该Dialog的Activity未退出时才返回false，否则返回true
     */
    public final boolean isActivityFinished() {

        // This starts as true, so when neither context is an Activity the result stays true and
        // show does nothing.
        boolean isFinished = true;

        if (getContext() instanceof Activity) {

            Activity host = (Activity) getContext();

            // isDestroyed is only consulted above API 17; older versions rely on isFinishing
            // alone.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {

                isFinished = host.isFinishing() || host.isDestroyed();
            }
            else {

                isFinished = host.isFinishing();
            }
        }
        else {
            // When the dialog's own context is not an Activity, the context the subclass reports
            // is checked instead.
            if (getHostContext() instanceof Activity) {

                Activity host = (Activity) getHostContext();

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    isFinished = host.isFinishing() || host.isDestroyed();
                }
                else {

                    isFinished = host.isFinishing();
                }
            }
        }
        return isFinished;
    }
}
