/*
 * Supplies rows for a font list, each showing a font file name drawn in that font, loaded from
 * fonts/ in assets. Rows are inflated once and reused through a ViewHolder kept in the view's tag.
 */
package com.EvbeDor.cutoutpaste.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.customview.CustomFontTextView;

import java.util.ArrayList;

public class FontListAdapter extends ArrayAdapter {
    private int itemLayout;
    private Context context;
    /**
     * The same list is handed to the superclass, so positions here match its count.
     */
    private ArrayList items = new ArrayList();

    // ViewHolder pattern or view caching
    static class ViewHolder{
        CustomFontTextView fontPreview;
    }

    public FontListAdapter(Context context, int resource, ArrayList items) {
        super(context, resource, items);
        this.itemLayout = resource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FontListAdapter.ViewHolder viewHolder;

        if(view == null){
            viewHolder = new FontListAdapter.ViewHolder();
            // The context must be an Activity, since its layout inflater is used; any other
            // context fails the cast.
            view = ((Activity)context).getLayoutInflater().inflate(itemLayout,parent, false);
            viewHolder.fontPreview = (CustomFontTextView) view.findViewById(R.id.list_view_item_font);
            view.setTag(viewHolder);
        }else{
            // A recycled row already carries its holder, so its child view is not looked up again.
            viewHolder = (FontListAdapter.ViewHolder) view.getTag();
        }

        String fontName = (String) items.get(position);
        viewHolder.fontPreview.setText(fontName);
        viewHolder.fontPreview.setFont("fonts/" + fontName);
        return view;
    }
}
