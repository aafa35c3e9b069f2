/*
 * The want list: the entries WantedDataSource holds, redrawn whenever it reports a change. A tap
 * opens the entry screen.
 */
package ru.fendelia.goodlook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ru.fendelia.goodlook.data.WantedDataSource;

/**
 * Lists the entries held by the shared WantedDataSource. The adapter asks the source for its count
 * and items on every call and keeps no copy, so a redraw always shows the source's current state.
 * onStart registers this fragment as the update listener and asks for a refresh; when the refresh
 * finishes, wantedUpdateFinished redraws the list. onStop clears the listener so later updates do
 * not reach a stopped fragment. A tap sends the tapped entry's map to ItemActivity.
 */
public class WantFragment extends ListFragment implements WantedDataSource.WantedUpdateListener {

    private BaseAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return WantedDataSource.getInstance().getCount();
            }

            @Override
            public HashMap<String, Object> getItem(int position) {
                return WantedDataSource.getInstance().getItemAtPosition(position);
            }

            @Override
            public long getItemId(int position) {
                // Entries are plain maps with no id of their own, so the row position serves as
                // the id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                // A recycled row is reused; a new one is inflated only when none is passed in.
                if (view == null) {
                    view = (TextView) getActivity().getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
                }
                HashMap<String, Object> item = getItem(position);
                String text = (String) item.get("name");
                // An empty or missing name falls back to the description, so name "" with
                // description "<b>Red</b>" shows a bold "Red"; if both are missing, the row is
                // blank.
                if (text == null || text.length() == 0) {
                    text = (String) item.get("description");
                }
                view.setText(text != null ? Html.fromHtml(text) : null);
                return view;
            }
        };
        setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        WantedDataSource dataSource = WantedDataSource.getInstance();
        dataSource.setUpdateListener(this);
        dataSource.update();
    }

    @Override
    public void onStop() {
        super.onStop();
        WantedDataSource.getInstance().setUpdateListener(null);
    }

    @Override
    public void wantedUpdateFinished() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ItemActivity.class);
        // The whole entry map goes into the intent as a serializable extra, since HashMap is
        // Serializable.
        intent.putExtra("item", WantedDataSource.getInstance().getItemAtPosition(position));
        startActivity(intent);
    }
}
