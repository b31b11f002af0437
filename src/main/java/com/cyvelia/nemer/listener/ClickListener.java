/*
 * Callback for taps and long presses on a RecyclerView item, reporting its view and position.
 */
package com.cyvelia.nemer.listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ClickListener {
    public void onClick(RecyclerView parent, View view, int position);

    public void onLongClick(RecyclerView parent, View view, int position);

}
