/*
 * Feeds a list of FilesInfo entries to a list view, inflating one file_item row per entry and
 * filling its name, creation and duration texts; count, items and rows are all read from the list
 * passed in, so they follow that list's current contents.
 */
package translator.music.olgo.musictranslator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row a saved take: its name, creation date and duration.
 */
class AdapterFileNames extends BaseAdapter {

    ArrayList<FilesInfo> list;
    Context mContext;

    public AdapterFileNames(Context context, ArrayList<FilesInfo> files) {
        this.list = files;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so an id names a row only until the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row is reused as it is and all three texts are rewritten, so no text from an
        // earlier entry stays behind.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.file_item, parent, false);
        FilesInfo info = list.get(i);
        ((TextView) view.findViewById(R.id.tvName)).setText(info.name);
        ((TextView) view.findViewById(R.id.tvCreated)).setText(info.created);
        ((TextView) view.findViewById(R.id.tvDuration)).setText(info.duration);
        return view;
    }
}
