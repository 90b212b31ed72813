package dorreren.me.sticker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import dorreren.me.R;

/**
 * Cells of the sticker panel's grid, one per sticker of the enabled packs. A stored sticker is
 * shown from its preview file; one not stored yet is queued for download by StickerService and
 * shown from its URL meanwhile.
 */
public class StickersAdapter extends BaseAdapter {

    private final Context context;
    private final StickerService ss;
    private List stickers;

    public StickersAdapter(Context context, List stickers, StickerService ss) {
        this.context = context;
        this.stickers = stickers;
        this.ss = ss;
    }

    public void setStickers(List stickers) {
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.sticker);
        StickerInfo info = (StickerInfo) stickers.get(position);
        StickerInfo stored = ss.getStickerFromDb(info);
        Object data;
        if (stored != null && stored.getLocalPath() != null) {
            // The preview is saved beside the original as "<sticker id>_preview".
            File preview = new File(stored.getLocalPath() + "_preview");
            data = preview.exists() ? preview : new File(stored.getLocalPath());
        } else {
            data = Uri.parse(info.getStickerUrl());
        }
        Glide.with(context).load(data).into(image);
        return convertView;
    }
}
