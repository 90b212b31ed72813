/*
 * Feeds an album picker from a list of Album objects. getView shows only the selected album's
 * title, while getDropDownView shows each entry's title, count and a cover loaded by Glide.
 */
package dorreren.me.addfile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.LinkedList;
import java.util.List;

import dorreren.me.Application;
import dorreren.me.R;

public class AlbumSelectorAdapter extends BaseAdapter {
    private List albumsList;
    AlbumSelectorAdapter(List albumsList){
        // The list is copied, so later changes to the caller's list are not seen here.
        this.albumsList = new LinkedList(albumsList);
    }
    @Override
    public int getCount() {
        return albumsList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions in the copied list.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_selected, parent, false);
        }
        TextView albumName = convertView.findViewById(R.id.albumName);
        // The list is raw, so every element must be an Album or this cast throws.
        albumName.setText(((Album)albumsList.get(position)).title);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        }
        Album album = (Album)albumsList.get(position);
        TextView albumName = convertView.findViewById(R.id.albumName);
        TextView albumCount = convertView.findViewById(R.id.albumCount);
        ImageView albumLogo = convertView.findViewById(R.id.albumLogo);
        albumName.setText(album.title);
        albumCount.setText(Integer.toString(album.count));
        RequestManager requestManager = Glide.with(Application.getContext());
        // An album backed by a FileInfo loads its cover from that; any other album loads its
        // preview string.
        if(album.fileInfo != null)
            requestManager.load(album.fileInfo).into(albumLogo);
        else
            requestManager.load(album.preview).into(albumLogo);
        return convertView;
    }
}
