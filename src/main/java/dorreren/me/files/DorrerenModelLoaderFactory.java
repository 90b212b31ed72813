/*
 * Factory Glide calls to obtain the FileInfo loader. Each build returns a new field-less
 * DorrerenModelLoader and ignores the multi-factory, and teardown has nothing to release.
 */
package dorreren.me.files;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class DorrerenModelLoaderFactory implements ModelLoaderFactory<FileInfo, InputStream> {
    @NonNull
    @Override
    public ModelLoader<FileInfo, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new DorrerenModelLoader();
    }

    @Override
    public void teardown() {

    }
}
