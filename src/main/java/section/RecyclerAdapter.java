/*
 * Joins several SectionAdapters into one RecyclerView list, each section taking
 * getSectionItemsTotal rows, its header row included. Every position-based method walks the
 * sections in order and moves the start past each section's total until the position falls inside
 * one. The view type carries the section index, so onCreateViewHolder can find the section and
 * pick its header or item layout and holder without knowing a position.
 */
package section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter made of sections added in order with addSection. View types are
 * section index * 2 (header) and section index * 2 + 1 (item).
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Low part of a view type; the section index makes up the rest.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final List<SectionAdapter> sections = new ArrayList<>();

    public void addSection(SectionAdapter section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SectionAdapter section : sections) {
            // Each total includes the header row when the section has one.
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            SectionAdapter section = sections.get(i);
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                boolean header = section.hasHeader() && position == start;
                // E.g. section 2 gives type 4 for its header row and 5 for each item row.
                return i * 2 + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            start += total;
        }
        // Reached for a negative position or one at or past getItemCount.
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes the type built by getItemViewType: type 5 gives section 2 and an item row.
        SectionAdapter section = sections.get(viewType / 2);
        boolean header = viewType % 2 == VIEW_TYPE_HEADER;
        int layout = header ? section.getHeaderResourceId() : section.getItemResourceId();
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the last section falls through the loop and binds nothing.
        int start = 0;
        for (SectionAdapter section : sections) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int index = position - start;
                if (section.hasHeader()) {
                    if (index == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    // Skips the header row so items are numbered from 0: with a header,
                    // section-relative position 3 binds item 2.
                    index--;
                }
                section.onBindItemViewHolder(holder, index);
                return;
            }
            start += total;
        }
    }
}
