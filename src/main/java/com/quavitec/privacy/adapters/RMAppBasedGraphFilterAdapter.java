/*
 * Shows a single-choice list of radio buttons, one per RMAppBasedGraphFilter and labelled with its
 * applicationName, with the first row checked at the start. Tapping a button records its position,
 * rebinds every row so that only that row shows as checked, and passes the chosen entry to the
 * optional listener.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

import java.util.List;

/**
 * Adapter for Recycler list used in filter view for the App Based Graph.
 */
public class RMAppBasedGraphFilterAdapter

    extends RecyclerView.Adapter<RMAppBasedGraphFilterAdapter.ViewHolder> {

  public List<RMAppBasedGraphFilter> appSelectionList = null;

  /*Variables*/
  public final Context context;
  public final OnGraphViewItemClickListener listener;
  /**
   * Index of the checked row; it becomes -1 when a tapped holder has no adapter position, and then
   * no row shows as checked.
   */
  public int mLastSelectionPosition = 0; //By default the first item is selected.


  /**
   * Public constructor for this adapter
   *
   * @param context       application context
   * @param appSelection  appSelection List
   * @param clickListener callback for onClick of any view in the adapter view hierarchy
   */

  public RMAppBasedGraphFilterAdapter(Context context, List<RMAppBasedGraphFilter> appSelection,
      OnGraphViewItemClickListener clickListener) {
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
    holder.mSelectionButton.setText(appSelectionList.get(holder.getAdapterPosition()).applicationName);
    // The checked state is worked out again on every bind, so a recycled button does not keep the
    // check from the row it showed before.
    holder.mSelectionButton.setChecked(holder.getAdapterPosition() == mLastSelectionPosition);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.graphfilter_selection_view, parent, false);
    return new ViewHolder(view);
  }


  /**
   * ViewHolder for RMAppBasedGraphFilterAdapter.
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
          // A full refresh is used so that the row checked before is unchecked along with the new
          // one being checked.
          notifyDataSetChanged();
          // The listener is skipped when it is null or when the holder had no position, which
          // avoids indexing the list with -1.
          if (mLastSelectionPosition != -1 && listener != null) {
            listener.onItemClick(appSelectionList.get(mLastSelectionPosition));
          }
        }
      });
    }
  }
}
