/*
 * Shows the user's sticker groups in a reorderable list, or an empty-state block, depending on
 * whether the sticker service for the current login is ready. onCreateView attaches the service's
 * shared adapter to the RecyclerView together with an ItemTouchHelper. The adapter calls back
 * onStartDrag, which hands the row to that helper. The fragment listens to the service from
 * creation until pause and again on every resume, and each readiness change goes through
 * setScreenState. setScreenState needs the bound views, so it runs only after ButterKnife.bind.
 */
package dorreren.me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import dorreren.me.sticker.StickerManagerAdapter;
import dorreren.me.sticker.StickerService;
import dorreren.me.sticker.StickerServiceListener;
import dorreren.me.sticker.helper.OnStartDragListener;
import dorreren.me.sticker.helper.SimpleItemTouchHelperCallback;

public class StickerSettingsFragment extends BaseFragment implements StickerServiceListener, OnStartDragListener {

	@BindView(R.id.noInfo)
	ViewGroup noInfo;
	@BindView(R.id.groups)
	ViewGroup groups;
	@BindView(R.id.stickerGroupsList)
	RecyclerView stickerGroupsList;

	private StickerService ss;
	private SharedPreferences pref;
	private ItemTouchHelper mItemTouchHelper;
	private LinearLayoutManager layoutManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
		super.onCreateView(inflater, parent, state);

		// The cast assumes the host activity is MainActivity; the fragment registers itself there
		// and sets the screen marker and title.
		final MainActivity a = (MainActivity)getActivity();
		a.setFragment(this);
		a.setCurrenAppScreen(AppScreen.STICKER_SETTINGS);
		a.setSubTitle(null);
		a.setTitle(R.string.stickerSettings);
		a.getApplication();

		pref = AppSettings.getInstance().getSharedPreferences();

		View v = inflater.inflate(R.layout.frg_sticker_settings, parent, false);
		unbinder = ButterKnife.bind(this, v);

		setHasOptionsMenu(true);
		// Picks the sticker service for the login ChatService reports; setScreenState then shows
		// either the groups block or the noInfo block.
		ss = StickerService.getInstance(ChatService.getInstance().getLogin());
		setScreenState(ss.isServiceReady());

		// Registered here and again in onResume, removed in onPause.
		ss.addListener(this);

		StickerManagerAdapter sma = ss.getStickerManagerAdapter();
		// Resorted before it is attached so the rows follow the adapter's own order from the first
		// layout.
		sma.resortAll();
		sma.setDragStartListener(this);

		layoutManager = new LinearLayoutManager(a);
		stickerGroupsList.setLayoutManager(layoutManager);
		stickerGroupsList.setAdapter(sma);

		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(sma);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(stickerGroupsList);

		// Posted so the scroll runs after the list has its adapter and layout; it is skipped when
		// there are no rows.
		Application.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(sma.getItemCount() > 0)
					stickerGroupsList.scrollToPosition(0);
			}
		});

		// Change animations are turned off so notifyItemChanged redraws a row in place instead of
		// cross-fading it. The cast expects the list's default animator, which is a
		// SimpleItemAnimator.
		RecyclerView.ItemAnimator savedItemAnimator = stickerGroupsList.getItemAnimator();
		((SimpleItemAnimator)savedItemAnimator).setSupportsChangeAnimations(false);
		return v;
	}

	private void setScreenState(boolean ready) {
		if(ready) {
			noInfo.setVisibility(View.GONE);
			groups.setVisibility(View.VISIBLE);
		} else {
			noInfo.setVisibility(View.VISIBLE);
			groups.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.stcickers_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.debug) {
			ss.getStickerManagerAdapter().dumpData();
		}
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void serviceStateChanged(boolean isReady) {
		setScreenState(isReady);
	}

	@Override
	public void stickersGroupChanged() {

	}

	public void setOnline(boolean online) {

	}

	@Override
    public void onPause() {
        super.onPause();
        ss.removeListener(this);
    }

	@Override
    public void onResume() {
        super.onResume();

        MainActivity a = (MainActivity)getActivity();
        a.setCurrenAppScreen(AppScreen.STICKER_SETTINGS);
        a.setSubTitle(null);
        a.setTitle(R.string.stickerSettings);

        // Removing before adding keeps a single registration, even though onCreateView already
        // added the listener.
        ss.removeListener(this);
        ss.addListener(this);
        setScreenState(ss.isServiceReady());

        startService();
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatService.registerFragment((StickerSettingsFragment)null);
    }

	@Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		mItemTouchHelper.startDrag(viewHolder);
	}
}
