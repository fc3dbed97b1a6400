package com.pririvex.pririvex_tv_remote.misc;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.pririvex.pririvex_tv_remote.R;

/**
 * Shows and hides loading dialog.
 */
public class DialogLoadingManager {

    /**
     * At most one dialog is held; null when none is showing.
     */
    private AppCompatDialog loadingDialogDialog = null;

    public void hideLoadingDialog() {
        if (loadingDialogDialog != null) {
            loadingDialogDialog.hide();
            loadingDialogDialog.dismiss();
            // Cleared so a repeated hide does nothing.
            loadingDialogDialog = null;
        }
    }

    public void showLoadingDialog(Context context) {
        if (loadingDialogDialog != null) {
            // The previous dialog is dismissed first so only one stays open and its reference is
            // not lost.
            hideLoadingDialog();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_PririvexRemote_Dialog)
                .setView(R.layout.dialog_loading);

        loadingDialogDialog = builder.create();

        loadingDialogDialog.show();
    }
}
