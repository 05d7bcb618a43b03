/*
 * Builds the settings screen with four buttons. The server-settings and clear-user actions are
 * each gated by a code typed into a CustomDialog. The version button opens ItemDetailActivity
 * directly, and the autostart button toggles a flag stored through EPGBrowserInterface. Both gated
 * actions compare the entered text with the same fixed code, ignoring case, and show an error
 * dialog on a mismatch. ItemDetailActivity picks the server or version page from the item_id
 * extra. The fragment callback interfaces have empty bodies here, so their events have no effect
 * on this screen.
 */
package com.fenmevo.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.selsatix.config.Config;
import com.selsatix.settings.CustomDialog;
import com.selsatix.settings.ItemListFragment;
import com.selsatix.settings.ServerFragment;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;

/**
 * Settings screen with buttons for server settings, clearing the user,
 * version info and autostart at boot.
 */
public class SettingsActivity extends Activity
        implements ItemListFragment.Callbacks, ServerFragment.SvrCallbacks, ServerListFragment.SvrInfoChangeCallBack{

    private boolean mTwoPane = false;

    /**
     * Shared by the autostart button to read and write the boot flag; initEPGBI creates it once.
     */
    private EPGBrowserInterface mEPGBI = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        /*
        * 0x01 服务器设置
        * 0x02 用户成绩清除
        * 0x03 版本信息
        * 0x04 开机启动
        * */

        Button btnSvr = (Button)findViewById(R.id.buttonServer);
        btnSvr.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only the OK button reaches the code check; any other id falls through to
                        // the empty default case.
                        CustomDialog dlg = new CustomDialog( SettingsActivity.this,
                                SettingsActivity.this.getString(R.string.server_pwd_title), true,
                                new CustomDialog.OnCustomDialogListener() {
                                    @Override
                                    public void onBtnClick(int nID, String strEditText) {
                                        switch(nID) {
                                            case CustomDialog.OnCustomDialogListener.DLG_ID_OK: {
                                                // An empty entry is rejected before the comparison;
                                                // on a mismatch, the break leaves the switch without
                                                // opening the detail screen.
                                                if ((strEditText.length() == 0)
                                                        || (!strEditText.equalsIgnoreCase("010305"))){

                                                    Dialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                                                            .setTitle(getString(R.string.mb_tip))
                                                            .setMessage(getString(R.string.server_pwd_error))
                                                            .setPositiveButton(getString(R.string.mb_btn_ok), null)
                                                            .create();
                                                    dialog.show();

                                                    break;
                                                }

                                                // item_id selects which settings page
                                                // ItemDetailActivity shows; here it is the server
                                                // page.
                                                Intent detailIntent = new Intent(SettingsActivity.this,
                                                        ItemDetailActivity.class);
                                                detailIntent.putExtra("item_id", Config.SETID_SERVER);
                                                startActivity(detailIntent);
                                            }
                                            break;

                                            case 0:
                                            default:
                                                break;
                                        }
                                    }
                                }
                        );
                        dlg.show();

                    }
                }
        );

        Button btnUser = (Button)findViewById(R.id.buttonUser);

        btnUser.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        CustomDialog dlg = new CustomDialog(SettingsActivity.this,
                                SettingsActivity.this.getString(R.string.server_pwd_title), true,
                                new CustomDialog.OnCustomDialogListener() {
                                    @Override
                                    public void onBtnClick(int nID, String strEditText) {
                                        switch (nID) {
                                            case CustomDialog.OnCustomDialogListener.DLG_ID_OK: {
                                                if ((strEditText.length() == 0)
                                                        || (!strEditText.equalsIgnoreCase("010305"))) {
                                                    Dialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                                                            .setTitle(getString(R.string.mb_tip))
                                                            .setMessage(getString(R.string.server_pwd_error))
                                                            .setPositiveButton(getString(R.string.mb_btn_ok), null)
                                                            .create();
                                                    dialog.show();

                                                    break;
                                                }

                                                // Clears the stored user through a new
                                                // EPGBrowserInterface instance, separate from
                                                // mEPGBI.
                                                EPGBrowserInterface browserInterface = new EPGBrowserInterface(SettingsActivity.this, null, null);
                                                // createInstance is called before CookieManager is
                                                // used; session cookies are then removed, so the web
                                                // session ends along with the stored user.
                                                CookieSyncManager.createInstance(SettingsActivity.this);
                                                CookieManager.getInstance().removeSessionCookie();
                                                browserInterface.setUser("");
                                                // The OK listener is empty, so this dialog only
                                                // confirms that the user was cleared.
                                                Dialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                                                        .setTitle(getString(R.string.mb_tip))
                                                        .setMessage(getString(R.string.user_clear_done))
                                                        .setPositiveButton(getString(R.string.mb_btn_ok),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                    }
                                                                }
                                                        )
                                                        .create();
                                                dialog.show();
                                            }
                                            break;

                                            case 0:
                                            default:
                                                break;
                                        }
                                    }
                                }
                        );
                        dlg.show();
                    }
                }
        );

        Button btnVersion = (Button)findViewById(R.id.buttonVersion);
        btnVersion.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent detailIntent = new Intent(SettingsActivity.this, ItemDetailActivity.class);
                        // The version page needs no code, unlike the server page.
                        detailIntent.putExtra("item_id", Config.SETID_VERSION);
                        startActivity(detailIntent);
                    }
                }
        );

        Button btnAutostart = (Button) findViewById(R.id.buttonAutostart);
        // Must run before the label is set below, because mEPGBI is read at once.
        initEPGBI(getBaseContext());
        // The label names the action the next click performs: enable when autostart is currently
        // off, disable when it is on.
        btnAutostart.setText((!mEPGBI.isAutoStartAtBoot())?
                        R.string.settings_autostart_enable
                        :R.string.settings_autostart_disable);
        btnAutostart.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Flips the stored flag, then reads it again to relabel the button, so the
                        // label follows what the interface reports after the write.
                        mEPGBI.setAutoStartAtBoot(!mEPGBI.isAutoStartAtBoot());
                        btnAutostart.setText((!mEPGBI.isAutoStartAtBoot())?
                                        R.string.settings_autostart_enable
                                        :R.string.settings_autostart_disable);
                    }
                }
        );


    }

    /**
     * Callback method from {@link ItemListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
    }


    /**
     * Empty, so a server URL selection reported through this callback is ignored by this activity.
     */
    @Override
    public void onServerSettingsSelected(String strUrl) {
    }

    /**
     * Empty, so saves and not-found acknowledgements from ServerListFragment change nothing on
     * this screen.
     */
    @Override
    public void onServerInfoChanged(ServerList.ServerInfo si) {
    }
    
    /**
     * Creates the shared interface lazily; later calls keep the existing instance.
     */
    void initEPGBI(Context ct) {
        if (mEPGBI == null) {
            mEPGBI = new EPGBrowserInterface(ct, null, null);
        }
    }
}
