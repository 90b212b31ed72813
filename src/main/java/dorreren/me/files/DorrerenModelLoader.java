/*
 * Glide model loader that maps a FileInfo to a load whose cache key wraps the model itself and
 * whose fetcher decrypts the file.
 */
package dorreren.me.files;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class DorrerenModelLoader implements ModelLoader<FileInfo, InputStream> {
    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull FileInfo model, int width, int height, @NonNull Options options) {

        // ObjectKey relies on FileInfo's equals and hashCode, so two loads share cached results
        // only when those methods treat the models as equal.
        ObjectKey objectKey = new ObjectKey(model);
        LoadData<InputStream> data = new LoadData<>(objectKey, new DorrerenDataFetcher(model));

        return data;
    }

    @Override
    public boolean handles(@NonNull FileInfo model) {
        return true;
    }
}
