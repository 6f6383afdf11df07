/*
 * Supplies grid cells for StringPair items, showing the value as a title and loading the key as a
 * local file path into a thumbnail. Cells are inflated once and reused through a ViewHolder stored
 * in the view's tag.
 */
package com.EvbeDor.cutoutpaste.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.model.StringPair;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter {
    private int itemLayout;
    private Context context;
    /**
     * The same list is handed to the superclass, so positions here match its count.
     */
    private ArrayList items = new ArrayList();

    // ViewHolder pattern or view caching
    static class ViewHolder{
        TextView title;
        ImageView image;
    }
    public GridAdapter(Context context, int resource, ArrayList items) {
        super(context, resource, items);
        this.itemLayout = resource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if(view == null){
            viewHolder = new ViewHolder();
            // The context must be an Activity for its layout inflater; any other context fails the
            // cast.
            view = ((Activity)context).getLayoutInflater().inflate(itemLayout,parent, false);
            viewHolder.title = (TextView) view.findViewById(R.id.grid_item_title);
            viewHolder.image = (ImageView) view.findViewById(R.id.grid_item_image);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }

        StringPair item = (StringPair) items.get(position);

        viewHolder.title.setText(item.getValue());

        // The "file:" prefix makes Glide treat the key as a local file path; the image is
        // centre-cropped to 200 by 200 pixels, and the application context ties the load to the
        // app's lifecycle rather than the screen's.
        Glide.with(this.context.getApplicationContext()).load("file:" + item.getKey()).override(200, 200).centerCrop().into(viewHolder.image);

        return view;
    }
}
