package com.quavitec.privacy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;

import java.util.List;

/**
 * Adapter for recycler list used in filter view for the Timebased Graph.
 */
public class RMTimeBasedGraphFilterAdapter

        extends RecyclerView.Adapter<RMTimeBasedGraphFilterAdapter.ViewHolder> {

    public static final String TAG = RMAppBasedGraphFilterAdapter.class.getName();

    /*Variables*/
    public final Context context;
    public final OnGraphViewItemClickListener listener;
    public List<String> appSelectionList = null;
    public int mLastSelectionPosition = 0; //By default the first item is selected.

    /**
     * Public constructor for this adapter
     *
     * @param context       application context
     * @param appSelection  List of time filter labels
     * @param clickListener callback for onClick of any view in the adapter view hierarchy
     */
    public RMTimeBasedGraphFilterAdapter(Context context, List<String> appSelection, OnGraphViewItemClickListener clickListener) {
        this.context = context;
        this.appSelectionList = appSelection;
        this.listener = clickListener;
    }

    @Override
    public int getItemCount() {
        return appSelectionList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mSelectionButton.setText(appSelectionList.get(position));
        holder.mSelectionButton.setChecked(position == mLastSelectionPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.graphfilter_selection_view, parent, false);
        return new ViewHolder(view);
    }


    /**
     * ViewHolder for RMTimeBasedGraphFilterAdapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final AppCompatRadioButton mSelectionButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mSelectionButton = (AppCompatRadioButton) itemView.findViewById(R.id.rbSelection);
            mSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLastSelectionPosition = getAdapterPosition();
                    notifyDataSetChanged();

                    if (mLastSelectionPosition != -1 && listener != null) {
                        // 1 for the one hour filter, 2 for any other
                        if (context.getResources().getString(R.string.filter_1_hour).equalsIgnoreCase(appSelectionList.get(mLastSelectionPosition))) {
                            listener.onItemClick(1);
                        } else {
                            listener.onItemClick(2);
                        }
                    }
                }
            });
        }
    }
}
