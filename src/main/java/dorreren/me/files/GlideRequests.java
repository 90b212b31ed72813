/*
 * Request manager that makes every request it creates a GlideRequest and stores its default
 * options as GlideOptions. The casts in asBitmap, asDrawable and load hold because the superclass
 * builds those requests through as, which is overridden here.
 */
package dorreren.me.files;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * A {@link RequestManager} that creates {@link GlideRequest}s and wraps
 * plain {@link RequestOptions} into {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  public GlideRequests(
      @NonNull Glide glide,
      @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Every request type this manager creates goes through here, bound to this manager and its
   * context.
   */
  @Override
  @NonNull
  @CheckResult
  public GlideRequest as(
      @NonNull Class resourceClass) {
    return new GlideRequest(glide, this, resourceClass, context);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest asBitmap() {
    return (GlideRequest) super.asBitmap();
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest asDrawable() {
    return (GlideRequest) super.asDrawable();
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest load(@Nullable String string) {
    return (GlideRequest) super.load(string);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest load(@Nullable Integer integer) {
    return (GlideRequest) super.load(integer);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest load(@Nullable Object object) {
    return (GlideRequest) super.load(object);
  }

  /**
   * Options that are already GlideOptions are stored as given; plain RequestOptions are copied
   * into a new GlideOptions through apply first.
   */
  @Override
  protected void setRequestOptions(
      @NonNull RequestOptions toSet) {
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
