/*
 * Horizontal RecyclerView adapter for a row of filter chips. One filter is active at a time,
 * identified by idTiposFiltro and starting as the first item; tapping another chip makes it
 * active, rebinds every row to restyle them, calls the FilterInterface callback and adjusts the
 * scroll when the chip sits at a visible edge. The layout manager is passed in so the click
 * handler can ask which positions are visible.
 */
package com.belvidex.FitnessFactory.library;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters> {

    ArrayList<TipoFiltros> filterItems;
    FilterInterface filterInterface;
    int activeID;
    LinearLayoutManager linearLayoutManager;

    public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TipoFiltros> filterItems, FilterInterface filterInterface){
        this.linearLayoutManager = linearLayoutManager;
        this.filterItems = filterItems;
        this.filterInterface = filterInterface;
        // The list must be non-empty or get(0) throws; filters are matched by id, so items sharing
        // an id are highlighted together.
        this.activeID = filterItems.get(0).idTiposFiltro;
    }

    @Override
    public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
        return new ViewHolderFilters(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
        final TipoFiltros item = filterItems.get(position);

        holder.textViewDesc.setText(item.descricao);

        if (item.idTiposFiltro == activeID){
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        }else{
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }

        // 45 is in raw pixels, so the text size does not scale with screen density.
        holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,45);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active chip does nothing; the data-changed call restyles all rows
                // before the callback runs.
                if (activeID != item.idTiposFiltro){
                    activeID = item.idTiposFiltro;
                    notifyDataSetChanged();

                    filterInterface.onFilterClick(item);

                    // position is the one captured at bind time. A chip at the first visible slot
                    // is scrolled fully into view; one at the last visible slot is aligned to the
                    // start with a 1-pixel offset.
                    if (linearLayoutManager.findFirstVisibleItemPosition() == position){
                        linearLayoutManager.scrollToPosition(position);
                    }else if (linearLayoutManager.findLastVisibleItemPosition() == position){
                        linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
        }

    }

    public interface FilterInterface {
        void onFilterClick(TipoFiltros item);
    }
}
