/*
 * Backs a ViewPager that shows each photo of the album containing a given chat message, one
 * zoomable page per photo. The constructor loads the album list and the starting index from the
 * database. instantiateItem builds each page: plain files are shown directly, and encrypted ones
 * are decrypted on the worker handler by DecryptTask. DecryptTask posts the result back to the
 * main handler and records it in the shared imgCache, keyed by server id. A TouchHandler on each
 * page lets the user drag the image down while its top edge is in view, and a long enough drag
 * ends in the callback's onSwipeDown.
 */
package dorreren.me.db;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONException;

import dorreren.me.Application;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.RsaUtils;
import dorreren.me.files.FileInfo;

public class PhotoViewPagerAdapter extends PagerAdapter {

	/**
	 * Album photos as ChatMessage entries in the order the database returns them; page positions
	 * index into this list.
	 */
	private LinkedList photos;
	private PhotoViewerInterface callback;
	/**
	 * Supplied by the caller and shared with it: maps a message server id to the path of its
	 * decrypted temp file, so a rebuilt page skips decryption.
	 */
	private Map imgCache;
	/**
	 * Captured once in the constructor and returned by getCount.
	 */
	private int totalPhotos;
	/**
	 * Starts as the index of the opening message within the album; setSelected lets the owner
	 * update it.
	 */
	private int selected;

	private ChatDB					db;
	private Application				context;
	private Logger					log;
	private Handler					handler;
	private RsaUtils				rsaUtils;

	public PhotoViewPagerAdapter(ChatMessage message, PhotoViewerInterface callback, Map imgCache) {
		context = Application.getContext();
		db = ChatDB.getInstance(context);
		log = Logger.getInstanse();
		handler = Application.getHandler();
		rsaUtils = RsaUtils.getInstance(context);

		// The pair holds the album's photo list first and the position of this message within it
		// second.
		Pair p = db.getAllPhotosInAlbum(message.getContactId(), message.getId());
		selected = (int) p.second;
		photos = (LinkedList) p.first;
		totalPhotos = photos.size();

		this.callback = callback;
		this.imgCache = imgCache;
	}

	public int getSelected() {
		return selected;
	}

	public void setOnClick(PhotoViewerInterface callback) {
		this.callback = callback;
	}

	public ChatMessage getChatMessage(int id) {
		return (ChatMessage) photos.get(id);
	}

	public void setSelected(int sel) {
		selected = sel;
	}

	// creates the page view for the photo at the given position
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// Inflated with attachToRoot false because the page is added to the collection explicitly
		// below.
		ViewGroup layout = (ViewGroup) LayoutInflater.from(collection.getContext()).inflate(R.layout.photo_viewpager_item, collection, false);
		ChatMessage message = (ChatMessage) photos.get(position);
		SubsamplingScaleImageView imageView = layout.findViewById(R.id.photo);
		// Rotates by the EXIF orientation tag so the photo is drawn the way the camera recorded
		// it.
		imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
		ProgressBar progressBar = layout.findViewById(R.id.progressBar);

		// The callback field is read at click time, so a later setOnClick also affects pages
		// already built.
		imageView.setOnClickListener(v -> { callback.onImageClick(); });

		if (!message.isFileEncr()) { // not encrypted
			String filelocalPath = message.getFilelocalPath();
			File file = new File(filelocalPath);
			log.d("Try to open non encrypted image %s size: %d", file, file.length());

			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			ImageSource imgSrc = ImageSource.uri(filelocalPath);
			try {
				// A bounds-only decode reads just the header to get the MIME type; BMP files are
				// decoded fully into a bitmap source, and any other type or a decode failure keeps
				// the URI source.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filelocalPath, options);
				if ("image/bmp".equals(options.outMimeType)) {
					imgSrc = ImageSource.bitmap(BitmapFactory.decodeFile(filelocalPath));
				}
			}
			catch (Exception e) {
				log.e("Can't parse bitmap ", e);
			}
			imageView.setImage(imgSrc);
		}
		else { // encrypted
			// A hit means an earlier DecryptTask already wrote the plain file, so it is shown the
			// same way as an unencrypted one.
			String decryptedFilePath = (String) imgCache.get(message.getServerId());
			if (decryptedFilePath != null) {
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				ImageSource imgSrc = ImageSource.uri(decryptedFilePath);
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(decryptedFilePath, options);
					if ("image/bmp".equals(options.outMimeType)) {
						imgSrc = ImageSource.bitmap(BitmapFactory.decodeFile(decryptedFilePath));
					}
				}
				catch (Exception e) {
					log.e("Can't parse bitmap ", e);
				}
				imageView.setImage(imgSrc);
			}
			else {
				// The spinner stays visible until DecryptTask posts either the image or a failure
				// back to the main handler.
				progressBar.setVisibility(View.VISIBLE);
				Application.getWorkerHandler().post(new DecryptTask(imageView, message, progressBar));
			}
		}

		// Taken before the listener is set, so onReady logs the time from page creation to first
		// render.
		long timeStart = SystemClock.elapsedRealtime();
		imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
			public void onReady() {
				log.d("Image is ready to view. Time %d", SystemClock.elapsedRealtime() - timeStart);
			};
			public void onImageLoadError(Exception e) {
				log.e("Can't load image", e);
			};
		});

		// The state listener below refreshes this handler's isTopEdgeVisible flag each time the
		// image center moves.
		TouchHandler imgTouchHandler = new TouchHandler(imageView, layout, position);
		imageView.setOnStateChangedListener(new SubsamplingScaleImageView.DefaultOnStateChangedListener() {
			@Override
			public void onCenterChanged(PointF newCenter, int origin) {
				super.onCenterChanged(newCenter, origin);
				imgTouchHandler.isTopEdgeVisible = isTopEdgeVisible(imageView);
				log.d("isTopEdgeVisible: %b", imgTouchHandler.isTopEdgeVisible);
			}
		});

		imageView.setOnTouchListener(imgTouchHandler);
		
		collection.addView(layout);
		// Tags the page with its position, e.g. Item3 for position 3.
		layout.setTag("Item" + position);

		return layout;
	}

	/**
	 * Maps source pixel (0,0) to view coordinates and reports whether its y lies inside the view
	 * height, meaning the image's top edge is on screen. It returns false while the source size is
	 * unknown and at or below the minimum scale.
	 */
	public boolean isTopEdgeVisible(SubsamplingScaleImageView imageView) {
		float currentScale = imageView.getScale();
		int sHeight = imageView.getSHeight();
		int sWidth = imageView.getSWidth();

		if (sHeight > 0 && sWidth > 0) {
			PointF sPoint = new PointF(0, 0);
			PointF viewPoint = imageView.sourceToViewCoord(sPoint);

			if (currentScale <= imageView.getMinScale()) {
				return false;
			}
			// viewPoint can be null on rotation
			else if (viewPoint != null && viewPoint.y >= 0 && (viewPoint.y < imageView.getHeight())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the worker handler. It parses the file info for the AES key and vector, decrypts the
	 * local file into a temp file, and picks a URI or bitmap source the same way instantiateItem
	 * does. It then posts to the main handler to cache the path and show the image.
	 */
	private class DecryptTask implements Runnable {

		private SubsamplingScaleImageView imageView;
		private ChatMessage message;
		private ProgressBar progressBar;

		DecryptTask(SubsamplingScaleImageView imageView, ChatMessage message, ProgressBar progressBar) {
			this.imageView = imageView;
			this.message = message;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
			long timeStart = SystemClock.elapsedRealtime();
			FileInfo fileInfo = null;
			try {
				fileInfo = new FileInfo(message.getFileInfoJson(), null);
			}
			catch (JSONException e) {
				log.w("Can't parse JSON", e);
				// The view is touched only through the main handler because this code runs off the
				// UI thread; on bad JSON the spinner is just hidden.
				handler.post(() -> progressBar.setVisibility(View.GONE));
				return;
			}
			File file = new File(message.getFilelocalPath());
			log.d("Try to decrypt image %s size: %d", file, file.length());
			InputStream ins = rsaUtils.decryptFile(file, fileInfo.FILE_AES_KEY, fileInfo.VECTOR);

			try {
				// The name is twenty random letters; the path is cached once the image is shown.
				File outFile = new File(Application.getContext().getTmpDir(), RandomStringUtils.randomAlphabetic(20));
				// try-with-resources closes the output before its length is logged and the file is
				// decoded.
				try (OutputStream outs = new FileOutputStream(outFile)) {
					IOUtils.copy(ins, outs);
				}
				log.d("Image has been decrypted. Time %d Size: %d", SystemClock.elapsedRealtime() - timeStart, outFile.length());

				ImageSource imgSrc = ImageSource.uri(outFile.getAbsolutePath());
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
					if ("image/bmp".equals(options.outMimeType)) {
						imgSrc = ImageSource.bitmap(BitmapFactory.decodeFile(outFile.getAbsolutePath()));
					}
				}
				catch (Exception e) {
					log.e("Can't parse bitmap ", e);
				}

				final ImageSource imgSource = imgSrc;
				handler.post(() -> {
					if (imageView != null) {
						imgCache.put(message.getServerId(), outFile.getAbsolutePath());
						imageView.setImage(imgSource);
						imageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
			catch (Exception e) {
				log.e("Can't decrypt and show image", e);
				handler.post(() -> progressBar.setVisibility(View.GONE));
			}
			finally {
				// Closes the decrypted stream whether the copy succeeds or fails.
				IOUtils.closeQuietly(ins);
			}
		}

	}

	/**
	 * Handles drag-to-dismiss for one page. It records the image's resting Y, moves the view with
	 * the finger, and on release either animates back or slides the image off the bottom. It
	 * returns false on every path, so the image view still gets the events for pan and zoom.
	 */
	class TouchHandler implements View.OnTouchListener {

		float dY;
		/**
		 * Captured only on the first ACTION_DOWN, so every later drag is measured from the
		 * original resting position.
		 */
		Float initialPos = null;
		boolean isTopEdgeVisible = true;

		private SubsamplingScaleImageView imageView;
		private View parentView;
		private int photoPosition;

		public TouchHandler(SubsamplingScaleImageView imageView, View parentView, int photoPosition) {
			this.imageView = imageView;
			this.parentView = parentView;
			this.photoPosition = photoPosition;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Multi-finger gestures are left to the image view for pinch zoom.
			if (event.getPointerCount() > 1) {
				return false;
			}

			if (!isTopEdgeVisible) {
				return false;
			}

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN :
					if (initialPos == null) {
						initialPos = imageView.getY();
					}
					// Offset between the view's top and the finger, so the image keeps its place
					// under the finger while moving.
					dY = imageView.getY() - event.getRawY();
					break;

				case MotionEvent.ACTION_MOVE :
					float newY = event.getRawY() + dY;
					// A move that would put the view above the parent's top is ignored.
					if (newY < 0) {
						break;
					}
					// Zoom is switched off while the drag is more than a twentieth of the page
					// height below rest, e.g. 60 px on a 1200 px page, and switched back on below
					// that.
					float posTrigger = ((float) parentView.getHeight()) / 20F;
						boolean isSwiping = newY - initialPos > posTrigger;

						if (isSwiping) {
							imageView.setZoomEnabled(false);
						}
						else {
							imageView.setZoomEnabled(true);
						}

					imageView.setY(newY);
					break;

				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_UP : {
					if (initialPos == null) {
						log.d("initialPos is null");
						break;
					}
					newY = event.getRawY() + dY;
					// Integer division: on a 1200 px page the threshold is 200 px; a shorter drag
					// springs back, a longer one dismisses.
					float trigger = parentView.getHeight() / 6;

					if ((newY - initialPos) < trigger) { // should playback
						resetPos();
						break;
					}

					ObjectAnimator a = ObjectAnimator.ofFloat(imageView, "translationY", imageView.getY(), parentView.getBottom()).setDuration(200);
					a.start();
					// The delay matches the 200 ms slide-out animation.
					handler.postDelayed(() -> callback.onSwipeDown(), 200);
					break;
				}
				default :
					return false;

			}

			return false;
		}

		/**
		 * Animates the image back to its recorded resting Y; does nothing before the first touch.
		 */
		public void resetPos() {
			if (initialPos != null) {
				ObjectAnimator a = ObjectAnimator.ofFloat(imageView, "translationY", imageView.getY(), initialPos).setDuration(200);
				a.start();
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		return totalPhotos;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the layout itself as the page key, so an identity check is
		// enough.
		return view == object;
	}
}
