// Stand-in for the host's RecyclerView adapter base: makes the holders, subclasses create/bind rows, row clicks reported.
package com.yy.common.recyle;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecycleViewAdapterCompat<VH extends RecycleViewAdapterCompat.ViewHolder>
        extends RecyclerView.Adapter<RecycleViewAdapterCompat.Holder> {

    private OnRecyclerViewItemClickListener itemClickListener;

    public abstract View createItemView(ViewGroup parent, int viewType);

    public abstract void bindItemView(ViewHolder holder, int position);

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = createItemView(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        });
        return new Holder(holder);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        bindItemView(holder.compatHolder, position);
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
    }

    public static class ViewHolder {
        public View itemView;
        private final SparseArray<View> views = new SparseArray<>();

        public View get(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }

    /** The RecyclerView holder carrying one compat holder. */
    public static class Holder extends RecyclerView.ViewHolder {
        final ViewHolder compatHolder;

        Holder(ViewHolder compatHolder) {
            super(compatHolder.itemView);
            this.compatHolder = compatHolder;
        }
    }
}
