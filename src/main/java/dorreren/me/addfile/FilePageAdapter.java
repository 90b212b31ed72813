/*
 * Pager adapter with one page, the images RecyclerView passed in, titled from the tab_images
 * string. The view itself serves as the page key, which isViewFromObject compares by identity.
 */
package dorreren.me.addfile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import dorreren.me.R;

class FilePageAdapter extends PagerAdapter {
    private Context context;

    private RecyclerView imagesRecyclerView;

    FilePageAdapter(Context context, RecyclerView imagesRecyclerView) {
        this.context = context;
        this.imagesRecyclerView = imagesRecyclerView;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = context.getString(R.string.tab_images);
                break;
            default:
                // Not reached while getCount returns 1.
                title = "N/A";
        }

        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Only position 0 has a view; any other position leaves v null.
        View v = null;
        switch(position){
            case 0:
                v = imagesRecyclerView;
                break;
        }
        collection.addView(v);
        // Tags the page, giving "Item0" for the images page.
        v.setTag("Item"+position);
        return v;
    }
}
