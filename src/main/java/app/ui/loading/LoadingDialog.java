/*
 * Loading dialog created through its Builder, which supplies the context for both the dialog and
 * getHostContext. getHostContext lets BaseDialog check whether that context is a finishing
 * Activity. On creation, initViews stores the avi indicator from the loading layout. showIndicator
 * and hideIndicator animate that indicator.
 */
package app.ui.loading;

import android.content.Context;
import android.view.View;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.loading.AVLoadingIndicatorView;

public class LoadingDialog extends BaseDialog implements View.OnClickListener {

    public AVLoadingIndicatorView indicator;
    public Context context;

    public LoadingDialog(Builder builder) {
        super(builder.context);
        context = builder.context;
    }

    public void hideIndicator() {
        // The indicator stays null until onCreate has run initViews, so calling this before the
        // dialog is first created does nothing.
        if (indicator != null) {

            indicator.smoothToHide();
        }
    }

    @Override
    public void initViews() {
        indicator = findViewById(R.id.avi);
    }


    @Override
    public int getLayoutId() {
        return R.layout.ppl_dialog_loading;
    }

    @Override
    public Context getHostContext() {
        return context;
    }


    public static class Builder {

        public Context context;


        public Builder(Context context) {
            super();

            this.context = context;
        }

        public LoadingDialog create() {
            return new LoadingDialog(this);
        }
    }

    @Override
    public void cancel() {
        super.cancel();

    }

    public void showIndicator() {
        // As with hiding, this does nothing until initViews has stored the indicator.
        if (indicator != null) {

            indicator.smoothToShow();
        }
    }

    @Override
    public void show() {
        // This still passes through BaseDialog.show, so nothing appears when the host Activity is
        // finishing or destroyed.
        super.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }
}
