/*
 * Feeds a RecyclerView grid of media thumbnails from MediaStore or the chat database, one page of
 * up to 100 items at a time. setAlbumId chooses the source and can load the first page, and
 * loadMoreData appends the next page below the last item's id; both go through loadFromGallery.
 * Each Photo built from a MediaStore row is cached by id in a shared map, so a reload hands back
 * the same objects with their checked flags. Binding draws a capture tile, an error icon or the
 * real preview, and tapping a real item toggles it in the shared selection collections before the
 * fragment is told to refresh.
 */
package dorreren.me.addfile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.db.ChatDB;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {
    private Context mContext;
    private FileFragment fileFragment;
    private Logger log = Logger.getInstanse();
    private Resources res = Application.getContext().getResources();
    /**
     * Center-inside sizing, applied only to the bundled icon loads (capture tiles and the error
     * icon), never to real previews.
     */
    private RequestOptions cropOptions;
    /**
     * Items shown, in display order. setAlbumId replaces this list and loadMoreData appends to it;
     * it is a raw type, so every get casts to Photo.
     */
    private LinkedList adapterData = new LinkedList();
    /**
     * Selection state taken from Application.getContext(). The click handler adds to and removes
     * from these collections directly, so any other holder of the same collections sees the
     * change.
     */
    private Set selectedPhotos, selectedPhotoIds;
    /**
     * Selected items keyed by path; only items without fileInfo are ever put here.
     */
    private Map selectedPhotosPaths;
    /**
     * Cache of every Photo built from a MediaStore row, keyed by id. Later queries reuse the
     * cached object, so its checked and hasPreviewError flags carry over.
     */
    private Map allPhotos;
    /**
     * Default source until setAlbumId is called; loadFromGallery switches on this field.
     */
    private AlbumType albumType = AlbumType.ALL_PHOTOS;
    /**
     * Bucket id used in the PHOTOS and VIDEOS selections; it stays null until setAlbumId sets it.
     */
    private Long albumId = null;
    /**
     * Columns requested for image rows. Photo's constructor looks up DATA, _ID and DATE_TAKEN by
     * name among them.
     */
    private final String[] photoProjection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN
    };

    private final String[] videoProjection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN
    };

    /**
     * Read only for the show-all flag passed to the chat database query.
     */
    private SharedPreferences pref;

    public GalleryAdapter(Context context, FileFragment fileFragment) {
        this.mContext = context;
        this.fileFragment = fileFragment;
        this.cropOptions = (RequestOptions) new RequestOptions()
                .centerInside();
        selectedPhotos = Application.getContext().getSelectedPhotos();
        selectedPhotoIds = Application.getContext().getSelectedPhotoIds();
        selectedPhotosPaths = Application.getContext().getSelectedPhotoPaths();
        allPhotos = Application.getContext().getAllPhotos();
        pref = AppSettings.getInstance().getSharedPreferences();
    }

    /**
     * Holds the thumbnail plus the check-mark and video-badge overlays; ButterKnife fills the
     * three fields from the inflated gallery_thumbnail layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.thumbnail)
        public ImageView thumbnail;
        @BindView(R.id.checked)
        public ImageView checked;
        @BindView(R.id.video)
        public ImageView video;

        public MyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_thumbnail, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Photo image = (Photo) adapterData.get(position);
        // Both overlays are set on every bind because holders are recycled and would otherwise
        // keep the previous item's state.
        holder.checked.setVisibility(image.checked ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(image.isVideo ? View.VISIBLE : View.GONE);
        String imagePath = image.path;
        // No path, no fileInfo and not a video marks the photo-capture tile. It shows a camera
        // icon, and a tap launches the camera instead of toggling selection.
        if (imagePath == null && image.fileInfo == null && !image.isVideo) {
            Glide.with(mContext)
                    .load(R.drawable.ic_photo_grey)
                    .apply(cropOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide continue with its own failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // The scale type and background are applied only once the icon is
                            // ready. Returning false still lets Glide put the drawable into the
                            // view.
                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.thumbnail.setBackgroundColor(res.getColor(android.R.color.black));
                            return false;
                        }
                    })
                    .into(holder.thumbnail);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileFragment.dispatchCameraIntent(false);
                }
            });
            // Returning here skips the selection click listener set at the end of the method.
            return;
        }

        // Same test for a video item, which marks the capture-video tile. Its badge is hidden
        // because the tile already shows a recorder icon, and a tap asks for video capture.
        if (imagePath == null && image.fileInfo == null && image.isVideo) {
            holder.video.setVisibility(View.GONE);
            Glide.with(mContext)
                    .load(R.drawable.ic_video_rec)
                    .apply(cropOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.thumbnail.setBackgroundColor(res.getColor(android.R.color.black));
                            return false;
                        }
                    })
                    .into(holder.thumbnail);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileFragment.dispatchCameraIntent(true);
                }
            });
            return;
        }

        // The failure listener below sets this flag. A rebind after a failed load lands here and
        // shows the no-preview icon on white.
        if (image.hasPreviewError) {
            Glide.with(mContext)
                    .load(R.drawable.ic_nosticker)
                    .apply(cropOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.thumbnail.setBackgroundColor(res.getColor(android.R.color.white));
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        } else {
            // CENTER_CROP is set before the load because a recycled holder may still carry CENTER
            // from an earlier icon bind.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mContext)
                    .load(image.fileInfo != null ? image.fileInfo : image.path)
                    .thumbnail(0.5f)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            log.printCaller(true);
                            // The position is read from the holder when the failure arrives, not
                            // from the bind argument, because the load is asynchronous and the
                            // holder may have moved. NO_POSITION means the holder no longer shows
                            // any item.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) {
                                Photo photoWithError = (Photo) adapterData.get(pos);
                                photoWithError.hasPreviewError = true;
                                // Flagging the item and notifying makes RecyclerView rebind it
                                // into the hasPreviewError branch, so the path is not loaded again
                                // while the flag stays set.
                                notifyItemChanged(pos);
                                log.e("Failed to load image %s", photoWithError.path);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }
        // This point is reached only for real items, including items with a preview error, which
        // stay selectable.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Items with a path are checked on disk first; a missing file shows a toast and
                // leaves the selection unchanged. Items with only fileInfo skip this check.
                if (image.path != null) {
                    File file = new File(image.path);
                    if (!file.exists()) {
                        Toast.makeText(Application.getContext(), R.string.fileCorruptedOrMissing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                image.checked = !image.checked;

                if (image.checked) {
                    // Only path-based items enter the path map, but the removal below runs for
                    // every unchecked item; removing an absent key leaves a map unchanged.
                    if (image.fileInfo == null)
                        selectedPhotosPaths.put(image.path, image);
                    selectedPhotoIds.add(image.id);
                    selectedPhotos.add(image);
                } else {
                    selectedPhotosPaths.remove(image.path);
                    selectedPhotoIds.remove(image.id);
                    selectedPhotos.remove(image);
                }
                // Rebinding the item updates its check-mark overlay; the fragment then refreshes
                // from the shared collections.
                notifyItemChanged(holder.getAdapterPosition());
                fileFragment.updateSelectedPhotos();
            }
        });
    }



    /**
     * Replaces the whole list with the album's stored items. Both fields are assigned before any
     * load because loadFromGallery reads albumType and the bucket id from them. An empty list, or
     * an ALL_PHOTOS list of exactly two entries, gets the first page appended directly into the
     * list returned by getAlbumPhotos. The view is not notified here.
     */
    public void setAlbumId(Long albumId, AlbumType albumType) {
        adapterData = Application.getContext().getAlbumPhotos(albumId, albumType);
        this.albumId = albumId;
        this.albumType = albumType;
        if (adapterData.size() == 0 || (albumType == AlbumType.ALL_PHOTOS && adapterData.size() == 2))
            adapterData.addAll(loadFromGallery(null, this.albumId));
    }

    // Returns number of items
    @Override
    public int getItemCount() {
        return adapterData.size();
    }

    /**
     * Chooses the data source in loadFromGallery and the columns Photo reads. DORREREN comes from
     * the chat database, the rest from MediaStore images or videos, and PHOTOS and VIDEOS are
     * narrowed to one bucket.
     */
    public enum AlbumType {
        DORREREN, PHOTOS, ALL_PHOTOS, VIDEOS, ALL_VIDEOS
    }

    public AlbumType getAlbumType() {
        return albumType;
    }

    public Long getAlbumId() {
        return albumId;
    }

    /**
     * Precondition: the list is non-empty, since getLast throws on an empty list. If the last
     * item's id is 5230, the next query asks for up to 100 rows with ids below 5230. If 40 come
     * back after 100 old items, positions 100 to 139 are reported as inserted.
     */
    public void loadMoreData() {
        Photo lastPhoto = (Photo) adapterData.getLast();
        LinkedList newData = loadFromGallery(lastPhoto.id, albumId);
        int oldDataSize = adapterData.size();
        adapterData.addAll(newData);
        notifyItemRangeInserted(oldDataSize, newData.size());
    }



    /**
     * cursorPosition is the id to page below, or null for the first page, and bucketId narrows
     * PHOTOS and VIDEOS to one album. Returns up to 100 items, highest id first, or whatever was
     * collected before an error.
     */
    private LinkedList loadFromGallery(Long cursorPosition, Long bucketId) {
        Uri contentUri = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        // Descending _ID order is what lets the id-below paging in loadMoreData continue where the
        // last page ended.
        String sortOrder = MediaStore.Images.ImageColumns._ID + " DESC";
        LinkedList data = new LinkedList();

        switch (albumType) {
            case PHOTOS:
                projection = photoProjection;
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (cursorPosition != null) {
                    selection = MediaStore.Images.ImageColumns._ID + " <?" + " AND " + MediaStore.Images.Media.BUCKET_ID + " =?";
                    selectionArgs = new String[]{Long.toString(cursorPosition), Long.toString(bucketId)};
                } else {
                    selection = MediaStore.Images.Media.BUCKET_ID + " =?";
                    selectionArgs = new String[]{Long.toString(bucketId)};
                }
                break;
            case ALL_PHOTOS:
                projection = photoProjection;
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (cursorPosition != null) {
                    // The all-items albums have no bucket filter; on the first page selection
                    // stays null, so every row qualifies.
                    selection = MediaStore.Images.ImageColumns._ID + " <?";
                    selectionArgs = new String[]{Long.toString(cursorPosition)};
                }
                break;
            case VIDEOS:
                projection = videoProjection;
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                if (cursorPosition != null) {
                    selection = MediaStore.Images.ImageColumns._ID + " <?" + " AND " + MediaStore.Images.Media.BUCKET_ID + " =?";
                    selectionArgs = new String[]{Long.toString(cursorPosition), Long.toString(bucketId)};
                } else {
                    selection = MediaStore.Images.Media.BUCKET_ID + " =?";
                    selectionArgs = new String[]{Long.toString(bucketId)};
                }
                break;
            case ALL_VIDEOS:
                projection = videoProjection;
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                if (cursorPosition != null) {
                    selection = MediaStore.Images.ImageColumns._ID + " <?";
                    selectionArgs = new String[]{Long.toString(cursorPosition)};
                }
                break;
        }
        try {
            // DORREREN items come from the chat database rather than MediaStore, so the null Uri and
            // projection left by the switch are never used.
            if (albumType == AlbumType.DORREREN)
                return ChatDB.getInstance(mContext).getAllPhotos(cursorPosition, 100, pref.getBoolean(ChatService.CFG_SHOW_ALL_PHOTOS, true));

            Cursor cursor = null;
            // From API 26 the limit goes into a query Bundle. Older versions get it appended to
            // the sort order, giving "_id DESC LIMIT 100".
            if (Build.VERSION.SDK_INT >= 26) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 100);
                if (selection != null)
                    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                if (selectionArgs != null)
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                if (sortOrder != null)
                    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                cursor = mContext.getContentResolver().query(contentUri, projection, queryArgs, null);
            } else
                cursor = mContext.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder + " LIMIT 100");
            Photo photo;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    photo = new Photo(cursor, albumType);
                    // Reusing a cached Photo keeps flags such as checked from earlier pages or
                    // album loads; new rows are added to the cache.
                    Photo oldPhoto = (Photo) allPhotos.get(photo.id);
                    if (oldPhoto != null) {
                        photo = oldPhoto;
                    } else {
                        allPhotos.put(photo.id, photo);
                    }
                    data.add(photo);
                } while (cursor.moveToNext());
            }

            // A null cursor means the query returned nothing usable, so only the failure is
            // logged.
            if (cursor != null) {
                cursor.close();
            } else {
                log.e("Can't load media data lastId: %s albumId: %s", cursorPosition, bucketId);
            }
        } catch (Throwable ex) {
            log.e("Can't obtain photos", ex);
        }
        return data;
    }
}
