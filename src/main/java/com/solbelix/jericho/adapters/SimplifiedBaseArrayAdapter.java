package com.solbelix.jericho.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over an ArrayList, for list rows that subclasses build in getView. mInflater comes
 * from the context given, so with an Activity the rows' android:onClick handlers resolve on that
 * Activity. Every change notifies the list.
 */
public abstract class SimplifiedBaseArrayAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<T> mObjects;

    public SimplifiedBaseArrayAdapter(Context context) {
        init(context, new ArrayList<T>());
    }

    public SimplifiedBaseArrayAdapter(Context context, T[] objects) {
        init(context, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter.
     */
    public SimplifiedBaseArrayAdapter(Context context, List<T> objects) {
        init(context, new ArrayList<T>(objects));
    }

    private void init(Context context, ArrayList<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects;
    }

    /**
     * Replaces all items with a copy of objects.
     */
    public void setObjects(List<T> objects) {
        mObjects = new ArrayList<T>(objects);
        notifyDataSetChanged();
    }

    /**
     * The adapter's own list, not a copy.
     */
    public ArrayList<T> getObjects() {
        return mObjects;
    }

    public void addAll(Collection<? extends T> collection) {
        mObjects.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Inserts the items before position, e.g. 0 puts older comments on top.
     */
    public void addAll(int position, Collection<? extends T> collection) {
        mObjects.addAll(position, collection);
        notifyDataSetChanged();
    }

    public void remove(T object) {
        mObjects.remove(object);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
