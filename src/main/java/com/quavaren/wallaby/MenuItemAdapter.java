/*
 * Binds Feature items to menu rows, using a full or simple row layout fixed at construction.
 * getView reuses recycled rows and keeps each row's text view in a holder stored as the view's
 * tag, so lookup and text coloring happen once per inflated row.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {
    
    private final LayoutInflater _layoutInflater;
    private final int _textColor;
    private final Locale defaultLocale;
    private final boolean fullMenu;
    
    public MenuItemAdapter(Context context, int textColor, boolean fullMenu) {
        super(context, 0);
        _layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _textColor = textColor;
        // Captured once, so later changes to the default locale do not affect uppercasing.
        defaultLocale = Locale.getDefault();
        this.fullMenu = fullMenu;
    }
    
    public void setData(List<Feature> features) {
        // Clearing first means a null list leaves the adapter empty rather than keeping stale
        // items.
        clear();
        if (features != null) {
            addAll(features);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = _layoutInflater.inflate(
                    fullMenu ? R.layout.item_menu_full : R.layout.menu_simple_list_item,
                    parent, false);
        } else {
            view = convertView;
        }
        SimpleHolder holder = SimpleHolder.get(view, _textColor);
        Feature item = getItem(position);
        if (item != null) {
            // Simple menus show names uppercased, e.g. "News" becomes "NEWS"; full menus show them
            // unchanged.
            holder.name.setText(fullMenu ? item.getName() : item.getName().toUpperCase(defaultLocale));
        }
        return view;
    }
    
    static class SimpleHolder {
        public TextView name;
        
        public static SimpleHolder get(View view, int textColor) {
            // A recycled row already carries its holder; only a freshly inflated row builds one.
            if (view.getTag() instanceof SimpleHolder) {
                return (SimpleHolder) view.getTag();
            } else {
                return new SimpleHolder(view, textColor);
            }
        }
        
        private SimpleHolder(View view, int textColor) {
            // Both row layouts must contain a view with id android.R.id.text1.
            name = view.findViewById(android.R.id.text1);
            name.setTextColor(textColor);
            view.setTag(this);
        }
    }
}
