/*
 * Shows a dialog without a title bar on a transparent window, built from the dialog_exit layout.
 * Each of its two buttons passes a fixed id to the listener given at construction, then dismisses
 * the dialog.
 */
package com.fenmevo.tv;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Asks whether to exit. OK reports 1 and Cancel 2 to the listener, then the dialog closes.
 */
public class ExitDialog extends Dialog {

    /**
     * Implemented by the caller to learn which button was pressed; onBtnClick receives DLG_ID_OK
     * or DLG_ID_CANCEL.
     */
    public interface OnExitDialogListener {
        int DLG_ID_OK = 1;
        int DLG_ID_CANCEL = 2;
        void onBtnClick(int nID);
    }

    private OnExitDialogListener exitDialogListener;

    public ExitDialog(Context context, OnExitDialogListener exitDialogListener) {
        super(context);
        this.exitDialogListener = exitDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android accepts window features only before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit);
        // Replaces the default dialog frame so only the layout's own drawing shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, while the dialog is still showing; the dismiss follows.
                exitDialogListener.onBtnClick(OnExitDialogListener.DLG_ID_OK);
                ExitDialog.this.dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialogListener.onBtnClick(OnExitDialogListener.DLG_ID_CANCEL);
                ExitDialog.this.dismiss();
            }
        });
    }
}
