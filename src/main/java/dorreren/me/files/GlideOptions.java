package dorreren.me.files;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of GlideRequests, which wraps plain RequestOptions into it. No module
 * adds options of its own, so it adds nothing to RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
