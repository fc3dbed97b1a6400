/*
 * Row view for the player list. It inflates remote_player_item into itself and implements
 * Checkable by swapping the apk_icon image between the checked and unchecked checkbox drawables.
 * The position passed in only appears in the log message.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pririvex.pririvex_tv_remote.R;

public class ApkInfoView extends RelativeLayout implements Checkable {

    private final View rootView;
    private final int position;
    private Boolean checked = false;

    public ApkInfoView(Context context, int position) {
        super(context);
        // With attachToRoot set to true, inflate returns the root, so rootView is this layout
        // itself.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.remote_player_item, this, true);
        this.position = position;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        Log.d("PRIRIVEX_REMOTE","setChecked: "+ checked + "; position: " + position);

        ImageView apkIcon = rootView.findViewById(R.id.apk_icon);
        int resourceID = isChecked() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox;
        apkIcon.setImageResource(resourceID);
    }

    @Override
    public void toggle() {
        // Only the flag changes here; the icon is redrawn by setChecked.
        checked = !checked;
    }

}
