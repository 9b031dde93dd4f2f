/*
 * Adapter for pull-to-refresh lists that draws three kinds of rows from BaseDto items. Message
 * rows get a coloured banner with white text, separator rows get a fixed separator layout, and
 * every other row is built by the subclass through getContentView. getList exposes the adapter's
 * rows as a List whose reads and writes go straight to the adapter.
 */
package com.calrito.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrito.lib.R;
import com.calrito.lib.util.PZRes;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.dto.BaseDto;

import java.util.AbstractList;
import java.util.List;

/**
 * PTR ListView的适配器，用于显示可通过下拉和上拉刷新加载的列表。
 *
 * @param <T>
 */
public abstract class PuzzPTRListAdapter<T extends BaseDto> extends ArrayAdapter<T> {
    protected final Context context;
    protected final LayoutInflater mLayoutInflater;

    /**
     * constructor
     *
     * @param context
     */
    public PuzzPTRListAdapter(Context context) {
        // Passing 0 as the row resource is workable because getView is overridden and never falls
        // back to ArrayAdapter's own inflation.
        super(context, 0);
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
    }//PuzzPTRListAdapter

    /**
     * 获取Item实体的显示内容，由子类来实现
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    /** The rows; set replaces the row at an index. */
    public List<T> getList() {
        // No copy is made: get and size read the adapter on every call, so the list always shows
        // the adapter's current rows.
        return new AbstractList<T>() {
            @Override
            public T get(int index) {
                return getItem(index);
            }

            @Override
            public T set(int index, T element) {
                T old = getItem(index);
                // Setting the same object skips both calls; otherwise remove then insert at the
                // same index puts the new row in the old row's place.
                if (old != element) {
                    remove(old);
                    insert(element, index);
                }
                return old;
            }

            @Override
            public int size() {
                return getCount();
            }
        };
    }

    public abstract View getContentView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        T item = getItem(position);
        if (item.isMessage()) {
            MessageViewHolder holder;
            // A recycled view is reused only when it already holds a MessageViewHolder and the
            // item has one of the three states; any other case inflates a new message view.
            if (null != convertView && convertView.getTag() instanceof MessageViewHolder
                    && (item.isDanger() || item.isSuccess() || item.isWarn())) {
                v = convertView;
                holder = (MessageViewHolder) convertView.getTag();
            } else {
                v = mLayoutInflater.inflate(com.calrito.lib.R.layout.list_message, parent, false);
                holder = new MessageViewHolder();
                holder.messageText = v.findViewById(com.calrito.lib.R.id.text);
                v.setTag(holder);
            }

            //set background
            if (item.isDanger()) {
                v.setBackgroundColor(PZRes.idForColor(R.color.redF7594D));
            } else if (item.isSuccess()) {
                v.setBackgroundColor(PZRes.idForColor(R.color.green2DC987));
            } else if (item.isWarn()) {
                v.setBackgroundColor(PZRes.idForColor(R.color.yellowFFAB0F));
            }

            //set message content
            holder.messageText.setText(item.getPZ_MESSAGE());
            holder.messageText.setTextColor(PZRes.idForColor(R.color.whiteFFFFFF));

        } else if (item.isSeprator()) {
            PZLogger.info("PuzzPTRListAdapter is seprator");
            // Separator views are inflated fresh every time, and convertView is ignored.
            v = mLayoutInflater.inflate(com.calrito.lib.R.layout.list_seprator, parent, false);
        } else {
            // With ArrayAdapter's single view type, convertView here may be a view built earlier
            // for a message or separator row, so getContentView must check it before reusing it.
            v = getContentView(position, convertView, parent);
        }
        return v;
    }
}
