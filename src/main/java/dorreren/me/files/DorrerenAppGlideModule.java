/*
 * Registers Glide components when the app starts. FileInfo models go to a custom loader that
 * decrypts local files. URL image loads go through an OkHttp client whose TLS trusts a keystore
 * built from a bundled PEM asset.
 */
package dorreren.me.files;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import dorreren.me.Application;
import dorreren.me.Utils;

@GlideModule
public class DorrerenAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {

        // prepend places this factory ahead of any other registered FileInfo-to-InputStream
        // loader, so Glide tries it first.
        registry.prepend(FileInfo.class, InputStream.class, new DorrerenModelLoaderFactory());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // HTTPS image loads use the SSL context built from the bundled PEM asset. OkHttp takes the
        // trust manager of the same keystore beside it, as it can't read it out of the factory.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(Utils.getKeyStore(Application.getContext(), "new_dorreren_cert.pem"));
            builder.sslSocketFactory(Utils.getSslContextForCertificateFile(Application.getContext(), "new_dorreren_cert.pem").getSocketFactory(),
                    (X509TrustManager) tmf.getTrustManagers()[0]);
        } catch (GeneralSecurityException e) {
            // Any keystore or algorithm failure is rethrown unchecked, so registration stops with
            // an exception instead of continuing with default trust settings.
            throw new RuntimeException(e);
        }
        // replace drops every loader already registered for GlideUrl to InputStream and keeps only
        // this one, so every URL image load uses the client built above.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));

    }
}
