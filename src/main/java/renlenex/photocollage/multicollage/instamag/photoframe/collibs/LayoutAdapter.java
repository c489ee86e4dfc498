/*
 * Feeds the layout grid one centred number per layout of the current photo count, counted from 1,
 * and highlights the item at selectedPosition. setLayouts swaps the list, and refresh must follow
 * so the grid redraws.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import renlenex.photocollage.multicollage.instamag.photoframe.R;

/**
 * The layouts of the current photo count, as numbered items; the selected one is marked.
 */
class LayoutAdapter extends BaseAdapter {
   private final Context context;
   /**
    * Empty until setLayouts, so the grid starts with no items.
    */
   private float[][][] layouts = new float[0][][];
   int selectedPosition;

   LayoutAdapter(Context context) {
      this.context = context;
   }

   void setLayouts(float[][][] layouts) {
      this.layouts = layouts;
   }

   void refresh() {
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return layouts.length;
   }

   @Override
   public Object getItem(int position) {
      return layouts[position];
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled TextView is reused; anything else is replaced.
      TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
      item.setText(String.valueOf(position + 1));
      item.setGravity(Gravity.CENTER);
      item.setTextColor(Color.WHITE);
      // The padding is in raw pixels.
      item.setPadding(0, 24, 0, 24);
      // Every item sets its background, so a recycled view never keeps an old highlight.
      item.setBackgroundColor(position == selectedPosition ? context.getColor(R.color.selected_layout) : Color.TRANSPARENT);
      return item;
   }
}
