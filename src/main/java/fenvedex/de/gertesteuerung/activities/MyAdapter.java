/*
 * Shows a list of MyObject entries in a RecyclerView, one list_item row per entry with title and
 * subtitle text. updateData swaps in a new list and redraws every row; rows bind through
 * MyViewHolder.
 */
package fenvedex.de.gertesteuerung.activities;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;

import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
    private ArrayList<MyObject> mItems = new ArrayList<>();

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.bindData(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void updateData(ArrayList<MyObject> items) {
        // Copies the given list, so later changes the caller makes to it do not reach the adapter
        // until updateData runs again.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    private MyObject getItem(int index) {
        // Out-of-range positions give null, which bindData treats as nothing to show, leaving the
        // row's previous text in place.
        if (index >= 0 && index < mItems.size())
            return mItems.get(index);

        return null;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, subTitle;

        MyViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            subTitle = v.findViewById(R.id.sub_title);
        }

        void bindData(MyObject object) {
            if (object == null) return;

            title.setText(object.title);
            subTitle.setText(object.subTitle);
        }
    }
}
