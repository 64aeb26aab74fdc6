package section;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link RecyclerAdapter}: an optional header row followed by
 * getContentItemsTotal() item rows, each inflated from the layouts given in the SectionBuilder.
 */
public abstract class SectionAdapter {

    private final SectionBuilder params;

    public SectionAdapter(SectionBuilder params) {
        this.params = params;
    }

    public final boolean hasHeader() {
        return params.headerResourceId != null;
    }

    public final Integer getItemResourceId() {
        return params.itemResourceId;
    }

    public final Integer getHeaderResourceId() {
        return params.headerResourceId;
    }

    /** Number of rows of this section, header included. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("getHeaderViewHolder is not implemented");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
