/*
 * Typed request builder for Glide. Each chainable option calls the same RequestBuilder method and
 * casts the result to GlideRequest, so a chain started from GlideRequests keeps this type until
 * into() or submit. The casts hold because those superclass methods return the builder itself or a
 * clone of it, and clone keeps the runtime class. Instances are created through GlideRequests.as,
 * which passes its Glide instance, itself and its context.
 */
package dorreren.me.files;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * A {@link RequestBuilder} whose chained options return a {@link GlideRequest}
 * instead of a plain {@link RequestBuilder}.
 */
public class GlideRequest extends RequestBuilder implements Cloneable {
  /**
   * Package-private, so code outside this package obtains instances from GlideRequests instead of
   * constructing them.
   */
  GlideRequest(Glide glide, RequestManager requestManager, Class resourceClass,
      Context context) {
    super(glide, requestManager, resourceClass, context);
  }

  /**
   * For example, 0.5 loads the target at half its measured size; Glide rejects values outside 0 to
   * 1.
   */
  @Override
  @CheckResult
  public GlideRequest sizeMultiplier(float sizeMultiplier) {
    return (GlideRequest) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  @CheckResult
  public GlideRequest useAnimationPool(boolean flag) {
    return (GlideRequest) super.useAnimationPool(flag);
  }

  @Override
  @CheckResult
  public GlideRequest diskCacheStrategy(
      DiskCacheStrategy strategy) {
    return (GlideRequest) super.diskCacheStrategy(strategy);
  }

  @Override
  @CheckResult
  public GlideRequest priority(Priority priority) {
    return (GlideRequest) super.priority(priority);
  }

  @Override
  @CheckResult
  public GlideRequest skipMemoryCache(boolean skip) {
    return (GlideRequest) super.skipMemoryCache(skip);
  }

  /**
   * Fixes the decoded size in pixels instead of measuring the target view.
   */
  @Override
  @CheckResult
  public GlideRequest override(int width, int height) {
    return (GlideRequest) super.override(width, height);
  }

  @Override
  @CheckResult
  public GlideRequest signature(Key key) {
    return (GlideRequest) super.signature(key);
  }

  @Override
  @CheckResult
  public GlideRequest set(Option option, Object value) {
    return (GlideRequest) super.set(option, value);
  }

  @Override
  @CheckResult
  public GlideRequest decode(
      Class clazz) {
    return (GlideRequest) super.decode(clazz);
  }

  @Override
  @CheckResult
  public GlideRequest downsample(
      DownsampleStrategy strategy) {
    return (GlideRequest) super.downsample(strategy);
  }

  @Override
  @CheckResult
  public GlideRequest optionalCenterCrop() {
    return (GlideRequest) super.optionalCenterCrop();
  }

  @Override
  @CheckResult
  public GlideRequest optionalFitCenter() {
    return (GlideRequest) super.optionalFitCenter();
  }

  @Override
  @CheckResult
  public GlideRequest optionalCenterInside() {
    return (GlideRequest) super.optionalCenterInside();
  }

  /**
   * Replaces the default transformation with the given one and returns this builder typed.
   */
  @Override
  @CheckResult
  @SuppressWarnings({"unchecked", "CheckResult"})
  // Public API.
  public GlideRequest transform(Transformation transformation) {
    return (GlideRequest) super.transform(transformation);
  }

  /**
   * Merges the given options into this request's options; values set in baseRequestOptions win.
   */
  @Override
  @CheckResult
  @SuppressWarnings({"unchecked", "CheckResult"})
  // Public API.
  public GlideRequest apply(BaseRequestOptions baseRequestOptions) {
    return (GlideRequest) super.apply(baseRequestOptions);
  }

  /**
   * Replaces any listeners already registered, while addListener below appends to them.
   */
  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest listener(
      RequestListener listener) {
    return (GlideRequest) super.listener(listener);
  }

  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest addListener(
      RequestListener listener) {
    return (GlideRequest) super.addListener(listener);
  }

  /**
   * Loads the same model at the given fraction of its size and shows it until the full request
   * finishes.
   */
  @Override
  @CheckResult
  public GlideRequest thumbnail(float sizeMultiplier) {
    return (GlideRequest) super.thumbnail(sizeMultiplier);
  }

  @Override
  @CheckResult
  public GlideRequest load(@Nullable Object o) {
    return (GlideRequest) super.load(o);
  }

  /**
   * The String overload takes a URI or file path, the Integer overload a resource ID.
   */
  @Override
  @CheckResult
  public GlideRequest load(@Nullable String s) {
    return (GlideRequest) super.load(s);
  }

  @Override
  @CheckResult
  public GlideRequest load(@Nullable Integer integer) {
    return (GlideRequest) super.load(integer);
  }

  /**
   * Returns an independent copy, so one configured chain can be reused as a template without its
   * options changing.
   */
  @Override
  @CheckResult
  @SuppressWarnings("CheckResult")
  public GlideRequest clone() {
    return (GlideRequest) super.clone();
  }
}
