package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;

import java.util.List;

/**
 * Adapter for list of application features
 */

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.FeaturesVH> {
  public final List<String> featuresTitlesList;
  public final List<String> featuresDescriptionsList;
  public final Context context;

  public FeaturesAdapter(Context context, List<String> featuresTitlesList,
      List<String> featuresDescriptionsList) {
    this.context = context;
    this.featuresTitlesList = featuresTitlesList;
    this.featuresDescriptionsList = featuresDescriptionsList;
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override
  public int getItemCount() {
    return featuresTitlesList.size();
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method should
   * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
   * position.
   *
   * <p>Note that unlike {@link ListView}, RecyclerView will not call this method
   * again if the position of the item changes in the data set unless the item itself is
   * invalidated or the new position cannot be determined. For this reason, you should only
   * use the <code>position</code> parameter while acquiring the related data item inside
   * this method and should not keep a copy of it. If you need the position of an item later
   * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
   * have the updated adapter position.
   *
   * <p>Override {@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
   * handle efficient partial bind.
   *
   * @param holder The ViewHolder which should be updated to represent the contents of the
   *     item at the given position in the data set.
   * @param position The position of the item within the adapter's data set.
   */
  @Override
  public void onBindViewHolder(@NonNull FeaturesVH holder, int position) {
    if (this.featuresTitlesList != null && this.featuresTitlesList.size() > 0) {
      Typeface title = ResourcesCompat.getFont(context, R.font.rubik_regular);
      Typeface desc = ResourcesCompat.getFont(context, R.font.rubik_light);
      holder.featureTitleTextView.setText(featuresTitlesList.get(position));
      holder.featureTitleTextView.setTypeface(title);
      if (this.featuresDescriptionsList != null && this.featuresDescriptionsList.size() > 0) {
        holder.featureDescriptionTextView.setText(featuresDescriptionsList.get(position));
        holder.featureDescriptionTextView.setTypeface(desc);
      }
      switch (position) {
        case 0: {
          holder.featureImageView.setImageResource(R.drawable.ic_tracking_protection);
          break;
        }
        case 1: {
          holder.featureImageView.setImageResource(R.drawable.ic_block_internet);
          break;
        }
        case 2: {
          holder.featureImageView.setImageResource(R.drawable.ic_sentinel_protection);
          break;
        }
        case 3: {
          holder.featureImageView.setImageResource(R.drawable.ic_custom_url_filters);
          break;
        }
        case 4: {
          holder.featureImageView.setImageResource(R.drawable.ic_spiderweb_geoipcharts);
          break;
        }
        case 5: {
          holder.featureImageView.setImageResource(R.drawable.ic_monitor_system_apps);
          break;
        }
        default: {
          holder.featureImageView.setImageResource(R.drawable.sentinel_protection);
          break;
        }
      }
    }
  }

  /**
   * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
   * an item.
   *
   * <p>This new ViewHolder should be constructed with a new View that can represent the items
   * of the given type. You can either create a new View manually or inflate it from an XML
   * layout file.
   *
   * <p>The new ViewHolder will be used to display items of the adapter using
   * {@link #onBindViewHolder(ViewHolder, int, List)}. Since it will be re-used to display
   * different items in the data set, it is a good idea to cache references to sub views of
   * the View to avoid unnecessary {@link View#findViewById(int)} calls.
   *
   * @param parent The ViewGroup into which the new View will be added after it is bound to
   *     an adapter position.
   * @param viewType The view type of the new View.
   * @return A new ViewHolder that holds a View of the given view type.
   * @see #getItemViewType(int)
   * @see #onBindViewHolder(ViewHolder, int)
   */
  @NonNull
  @Override
  public FeaturesVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
                           .inflate(R.layout.item_feature, parent, false);
    return new FeaturesVH(v);
  }

  public class FeaturesVH extends RecyclerView.ViewHolder {
    public TextView featureTitleTextView, featureDescriptionTextView;
    public ImageView featureImageView;

    public FeaturesVH(View itemView) {
      super(itemView);
      featureImageView = (ImageView) itemView.findViewById(R.id.featureImageView);
      featureTitleTextView = (TextView) itemView.findViewById(R.id.featureTitleTextView);
      featureDescriptionTextView = (TextView) itemView.findViewById(R.id.featureDescriptionTextView);
    }
  }
}
