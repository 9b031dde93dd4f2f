package com.calrito.lib.adapter;

import android.widget.TextView;

/** The view of a message row. */
public class MessageViewHolder {
    public TextView messageText;
}
