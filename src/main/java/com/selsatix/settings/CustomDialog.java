/*
 * Shows a titled dialog with one text field and OK and Cancel buttons, and reports the pressed
 * button with the field's text to an OnCustomDialogListener. The constructor chosen sets either
 * pre-filled text or password masking; onCreate applies that choice when the dialog is built, and
 * each button calls the listener first and then dismisses.
 */
package com.selsatix.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmevo.tv.R;

public class CustomDialog extends Dialog {

    /**
     * DLG_ID_OK or DLG_ID_CANCEL arrives as nID; both calls carry the current field text, even on
     * cancel.
     */
    public interface OnCustomDialogListener {
        int DLG_ID_OK = 1;
        int DLG_ID_CANCEL = 2;
        void onBtnClick(int nID, String strEditText);
    }

    private OnCustomDialogListener customDialogListener;
    private EditText etName;
    private String name;
    private boolean mbPassword = false;
    private String mStrText = "";

    /**
     * Pre-fills the field with strText and never masks it; onCreate calls strText.isEmpty(), so
     * strText must not be null.
     */
    public CustomDialog(
            Context context,
            String name,
            String strText,
            OnCustomDialogListener customDialogListener) {
        super(context);
        this.name = name;
        this.customDialogListener = customDialogListener;
        
        mbPassword = false;
        
        mStrText = strText;
        
    }
    
    /**
     * Sets masking only; mStrText keeps its empty default, so the field starts blank.
     */
    public CustomDialog(
            Context context,
            String name,
            boolean bPassword,
            OnCustomDialogListener customDialogListener) {
        super(context);
        this.name = name;
        this.customDialogListener = customDialogListener;
        
        mbPassword = bPassword;
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since Android accepts window features only before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        // The transparent window background lets the layout's own drawing show instead of the
        // theme's dialog background.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) findViewById(R.id.textTitle);
        tvTitle.setText(name);

        etName = (EditText) findViewById(R.id.edit);
        if( mbPassword == true )
        {
            etName.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        
        if( mStrText.isEmpty() == false )
        {
            etName.setText(mStrText);
        }

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogListener.onBtnClick(
                        OnCustomDialogListener.DLG_ID_OK, CustomDialog.this.etName
                                .getText().toString());
                CustomDialog.this.dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogListener.onBtnClick(
                        OnCustomDialogListener.DLG_ID_CANCEL, CustomDialog.this.etName
                                .getText().toString());
                CustomDialog.this.dismiss();
            }
        });
    }
}
