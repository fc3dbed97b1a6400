/*
 * ArrayAdapter that draws each ApkInfoItem as an ApkInfoView showing a checkbox icon and a label.
 * The constructor decides once which item is active. If the supplied item matches no list entry by
 * package and activity, it falls back to the default-player sentinel. getView then checks the row
 * that matches and records its index in activePosition as rows are drawn.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririvex.pririvex_tv_remote.R;

import java.util.List;

public class ApkInfoListAdapter extends ArrayAdapter<ApkInfoItem> {
    private final ApkInfoItem activeItem;
    /**
     * Stays -1 until getView draws the matching row; it is only ever assigned there, so it keeps
     * the last matching position drawn.
     */
    volatile int activePosition = -1;

    private int resourceLayout;
    private Context mContext;

    ApkInfoListAdapter(Context context, int resource, List<ApkInfoItem> items, ApkInfoItem activeItem) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;

        // On a match, the loop keeps the passed-in activeItem itself rather than the list element.
        ApkInfoItem activeApkInfoItem = null;
        for (ApkInfoItem item : items) {
            Log.d("PRIRIVEX_REMOTE", item.apkLaunchString() + " :: " + activeItem.apkLaunchString());
            if (activeItem.isEquals(item)) {
                activeApkInfoItem = activeItem;
                break;
            }
        }

        if (activeApkInfoItem == null) {
            Log.d("PRIRIVEX_REMOTE", "USING DEFAULT ApkInfoItem");
            activeApkInfoItem = ApkInfoItem.getDefaultInstance();
        }

        this.activeItem = activeApkInfoItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ApkInfoItem apkInfoItem = getItem(position);
        View view = convertView;

        // Check if an existing view is being reused, otherwise create the view
        if (view == null) {
            // A new view is given the position where it is first used; a recycled view keeps that
            // first position, which ApkInfoView only prints in its log.
            view = new ApkInfoView(getContext(), position);
        }

        // Lookup view for data population
        if (apkInfoItem != null) {
            // setChecked runs for every bound row, so a recycled view's old check state is always
            // overwritten.
            boolean isCurrentItem = apkInfoItem.isEquals(activeItem);
            ((ApkInfoView)view).setChecked(isCurrentItem);
            if (isCurrentItem) {
                activePosition = position;
            }
            TextView apkLbl = view.findViewById(R.id.apk_label);
            apkLbl.setText(apkInfoItem.getApkLabel(mContext));
        }

        return view;

    }
}
