/*
 * Shows one audio playlist with player controls, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks Audio264554_PlaylistManager to load or expand a saved one; the
 * answer arrives as a broadcast that PlaylistManagerReceiver turns into the shared playlist field
 * and the RecyclerView adapter. onStart binds both services and registers four receivers, and
 * onStop must undo each of those steps. Service broadcasts update the seek bar, title and buttons,
 * and CacheSyncTask reconciles cache entries with the player state on a background thread. Shuffle
 * and repeat modes persist in a named preferences file, while list position and player state go to
 * the activity's own preferences.
 */
package com.drasaria.chandra.nandini;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.chandra.nandini.Playlist.AdvanceReason;
import com.drasaria.chandra.nandini.Playlist.PlaylistSource;
import com.drasaria.chandra.nandini.Playlist.RepeatMode;
import com.drasaria.chandra.nandini.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio264554 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Values 1 to 3 serve three roles: permission request code, pendingPermissionType, and the
	 * selector that requestWriteStorage and onRequestPermissionsResult map to a sound type.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen, which onActivityResult matches; its value
	 * differs from the 1 to 3 permission codes.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into labels by
	 * typeName, which throws for any value other than 1, 2 or 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * Context menu group ids.
	 */
	private static final int SET_RINGTONE_GROUP = 1;
	/**
	 * All group values must stay distinct, because onContextItemSelected picks the action from the
	 * group id alone while the item id carries the track index.
	 */
	private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
	private static final int SET_ALARM_SOUND_GROUP = 3;
	private static final int SHARE_TRACK_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int CACHE_TRACK_GROUP = 11;
	private static final int CACHE_ONLY_GROUP = 12;
	private static final int CANCEL_CACHE_GROUP = 13;
	private static final int PLAY_ONLY_FROM_HERE_GROUP = 14;
	private static final int PLAY_FROM_HERE_GROUP = 15;
	private static final int PAUSE_PLAYBACK_GROUP = 16;
	private static final int STOP_PLAYBACK_GROUP = 17;
	private static final int MARK_LISTENED_TO_GROUP = 18;
	private static final int DELETE_CACHED_FILE_GROUP = 19;
	/**
	 * 86,400,000 ms is one day. It is the maximum age sent with LOAD requests, except in onCreate,
	 * which sends 0 when track info was being shown or fetched.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	private static final String AUDIO_CLASS_NAME = "Audio";
	/**
	 * Named preferences file that holds only the shuffle and repeat modes. List position and
	 * player state go to getPreferences instead, which is a separate per-activity file.
	 */
	private static final String PREFS_NAME = "com.drasaria.chandra.nandini.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides must use
	 * the same strings, so change them together.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String EXPAND_PLAYLIST_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

	private static boolean sEnabled = true;
	/**
	 * File name handed to the cache service's requestLoad once the cache connection comes up.
	 */
	private static final String CACHE_FILE = "Audio264554_cache.dat";
	/**
	 * Playlist file name sent with every LOAD, EXPAND and SAVE request to the playlist manager.
	 */
	private static final String PLAYLIST_FILE = "Audio264554_playlist.json";
	/**
	 * -1 means not yet resolved. onCreate fills it, and the share actions use it to name the app
	 * when there is no track text.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	private boolean retainingInstance;
	private String statusText;
	/**
	 * Static, so every instance of this activity shares it. isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability
			= new AndromoActivity.ParentReachability();
	/**
	 * Stays null until playerConnection delivers the instance, and onDestroy clears it again.
	 * Nearly every caller checks it for null first.
	 */
	private AudioService service;
	private AudioCacheService cacheService;
	/**
	 * -1 in both means nothing is pending. They hold the sound type and track index across the
	 * permission dialog and the settings screen, and every outcome resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionOption = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * True when the resource track list needs expanding by the playlist manager. Only then do
	 * onStop save the list and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once a playlist and the service are both present;
	 * onServiceConnected and setupAdapter each consume it.
	 */
	private boolean pendingRefresh;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner and startRefreshSpinner clears the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up. It is saved in the bundle so onPrepareDialog refills
	 * the restored dialog, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyColors replaces both from the toolbar theme or
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. It keeps onStart from binding a second
	 * time while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track menu and
	 * the toolbar share action. onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the main thread with the activity, so posting through it moves dialog work onto
	 * the main thread even when a background fetch calls back.
	 */
	private final Handler handler = new Handler();
	/**
	 * Looked up lazily. playTrack and onStop set trackTitleView back to null, which also makes
	 * updateSeekBar reload the title from the service.
	 */
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, filled by the fetch callbacks before showDialog and read
	 * by onPrepareDialog. They survive recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. The progress dialog's onPrepareDialog starts the fetch
	 * for it, and it is saved so a recreated activity can fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose status lookup returned null. isNewBadHtml compares against
	 * it so the same stream is not fetched again. volatile makes a write from any thread visible
	 * to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Delivers the player service and reconciles its playlist with the activity's when the bind
	 * completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			// The binder must be a ServiceBinder. The service instance comes from its
			// serviceReference.
			ServiceBinder binder = (ServiceBinder) service;
			Audio264554.this.service = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused when the screen comes back starts the current-time
			// blink straight away.
			if (Audio264554.this.service.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service has no playlist, it gets ours with playback starting from position 0
			// and no resume. If it holds the same list, the activity adopts the service's
			// instance, so both sides and the adapter share one object. A different list is left
			// alone.
			if (playlist != null && Audio264554.this.service != null) {
				Playlist servicePlaylist = Audio264554.this.service.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio264554.this.service.setPlaylist(playlist);
					Audio264554.this.service.startPosition = 0;
					Audio264554.this.service.setResumePlayback(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						Audio264554.this.service.startPosition = 0;
						Audio264554.this.service.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A first-track request that arrived before the service is carried out now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Update repeat and shuffle images
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service field keeps its last reference.
			Audio264554.this.serviceBound = false;
		}
	};
	/**
	 * Delivers the cache service, then loads the cache file and runs a first sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The sync right after requestLoad may run before loading finishes. The LOADED
			// broadcast reaches AudioCacheServiceReceiver, which syncs again.
			cacheService.requestLoad(CACHE_FILE);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio264554.this.cacheBound = false;
			downloadCache = null;
		}
	};
	private ActiveSync downloadCache;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each run flips the current-time view between visible and invisible. The player broadcasts
	 * start it on Paused and stop it on other states, always making the view visible when they
	 * stop it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar and time label, and posts itself again 1000 ms
	 * later only while the service is playing, so the loop ends on its own at pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (service != null) {
				if (seekBar != null) {
					int secs = service.getPosition();
					// -1 from getPosition means no position; the label then shows 0:00.
					if (secs != -1) {
						seekBar.setProgress(secs);
						setCurrentTime(TimeFormatter.format(secs));
					} else {
						seekBar.setProgress(secs);
						setCurrentTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", and the URI is appended after a space when shouldShareUrl is
	 * true. An item without a title falls back to its URI alone. The result is always wrapped in
	 * the listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String composite = "";
		if (item != null) {
			String title = item.title;
			if (title != null  &&  title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null  &&  artist.length() > 0);
				boolean haveAlbum = (album != null  &&  album.length() > 0);
				boolean haveYear = (year != null  &&  year.length() > 0);
				// The parenthesised part lists artist, album and year in that order, separated by
				// commas, and skips each one that is missing.
				if (haveArtist  ||  haveAlbum  ||  haveYear) {
					composite = title + " (";
					if (haveArtist) {
						composite += artist;
						if (haveAlbum) {
							composite += ", " + album;
						}
						if (haveYear) {
							composite += ", " + year;
						}
					} else if (haveAlbum) {
						composite += album;
						if (haveYear) {
							composite += ", " + year;
						}
					} else if (haveYear) {
						composite += year;
					}
					composite += ")";
				} else {
					composite = title;
				}
				if (item.shouldShareUrl()) {
					if (composite.length() > 0) {
						composite += " ";
					}
					composite += item.uri;
				}
			} else {
				// Without a title, the URI stands in for the text, and no URL is appended a second
				// time.
				String filename = item.uri;
				if (filename != null  &&  filename.length() > 0) {
					composite = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, composite);
	}

	/**
	 * Remembers the request so that the permission result, or the return from the settings screen,
	 * can finish it. requestCode is also the permission request code, 1 to 3. When storage access
	 * is already granted, the action runs at once and both pending fields go back to -1.
	 */
	private void requestWriteStorage(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingPermissionOption = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// If the user already refused once, a rationale dialog asks first. Its positive button
			// re-requests with the stored type, so the result still arrives under code 1 to 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio264554.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing the rationale drops the pending ringtone
								// request.
								pendingPermissionType = -1;
								pendingPermissionOption = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionOption = -1;
					}
				};
				showConfirmDialog(text, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_PERMISSION:
					setRingtone(index, RINGTONE_TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION:
					setRingtone(index, RINGTONE_TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION:
					setRingtone(index, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionOption = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, giving the age limit. The
	 * reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxExpansionAge) {
		Intent intent = new Intent(
				"com.drasaria.chandra.nandini.Audio264554.PlaylistManager.action.LOAD",
				null,
				this,
				Audio264554_PlaylistManager.class);
		intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxExpansionAge);
		startService(intent);
	}

	/**
	 * Used by the live-stream fetch callback and by onPrepareDialog's fallbacks. It clears the
	 * pending fetch, then posts the swap from the progress dialog to the info dialog onto the main
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null or empty result shows only the item title and leaves the status text
					// empty, so onPrepareDialog hides that section.
					if (info != null  &&  info != TrackResult.empty()) {
						String lf = System.getProperty("line.separator");
						// A non-empty current song title goes below the track title, after two
						// line separators.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lf + lf + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. The status text stacks the listener
						// counts, peak, maximum and bitrate, one per line.
						String online = info.status != 0
								?  getString(R.string.metadata_status_online)
								:  getString(R.string.metadata_status_offline);
						trackInfoShoutcast = online + lf
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lf
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lf
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners) + lf
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams have no artist, album or year, so blanking these hides those
					// rows in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then saves it with commit
	 * so loadShuffleMode reads it back at once.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
				service != null ? service.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// When both fields hold the same object, the list is already shuffled and has the
				// same order, so it is not shuffled twice. A separate service list, or no activity
				// list, is shuffled on its own.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE_PREF, mode.name());
				ed.commit();
			}
		}
		if (msg != null  &&  msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. Every other mode
	 * restores the plain shuffle drawable in the inactive color.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon, saves it under
	 * REPEAT_MODE_PREF, and shows the message if one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_PREF, mode.name());
				ed.commit();
			}
		}
		if (msg != null  &&  msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up tinted with
	 * the active color, while OFF and any other mode get the inactive color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatView = findViewById(
				R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument. Dismissing with
	 * back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog
				= new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Pause shows only while playing and the service holds this playlist; otherwise play shows.
	 * For example, while another screen's list plays, this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing  &&  isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(
					R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URI is never new. Any other URI is new unless it equals the last one whose status
	 * lookup failed.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null  &&  !html.equals(lastBadHtml);
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
	 * messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null  &&  msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Asks for confirmation, then opens the system screen that grants write-settings access to
	 * this package with request code 50. onActivityResult resumes with the stored type and index.
	 */
	private void requestWriteSettings(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingPermissionOption = index;
		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.drasaria.chandra.nandini");
						intent.setData(uri);
						startActivityForResult(intent,
								WRITE_SETTINGS_PERMISSION
						);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionOption = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionOption = -1;
			}
		};
		showConfirmDialog(text, listener, cancelListener);
	}

	/**
	 * Looks the view up lazily and skips the update if the layout has no total-time view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Color.WHITE means no swatch, so the active color comes from the toolbar theme when one is
	 * set; any other value is used as is. The inactive color starts equal to the active one and is
	 * derived from the theme when there is one.
	 */
	private void applyColors(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int primaryThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (primaryThemeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, primaryThemeId),
					primaryColor);
		}
		// Playback buttons and texts get the active color, while the shuffle and repeat indicators
		// get the inactive one until their update methods retint them.
		ImageView playView = findViewById(
				R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = findViewById(
				R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(
				R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = findViewById(
				R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(
				R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(
				R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(
				R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(
				R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sound setting needs mounted external storage, a valid index and a track that is not a live
	 * stream. A ringtone additionally needs a phone radio. When all hold, SetRingtoneService
	 * receives the item, the playlist folder and the type, and each failure shows its own toast.
	 */
	private void setRingtone(int index, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeStr = typeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										typeStr),
								Toast.LENGTH_LONG)
								.show();
					} else {
						if (!hasTelephony()  &&  type == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						} else {
							Intent svc = new Intent(this,
									SetRingtoneService.class);
							svc.putExtra(
									"com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM",
									item);
							svc.putExtra(
									"com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							svc.putExtra(
									"com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(svc);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String typeStr = typeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							typeStr),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Marks the index current, hands this playlist to the service from position 0 without resume,
	 * and sends the play action with the index. Nothing is sent when the adapter has no item there
	 * or the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, which must already exist; recyclerView itself is set in
		// onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(index) : null;
		if (item != null  &&  service != null) {
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setResumePlayback(false);
			Intent intent = new Intent(service.getPlayAction(),
					null,
					this,
					service.getClass());
			intent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar reload the title from the
			// service.
			trackTitleView = null;
			// The same play intent also binds, so a screen that lost its binding gets the service
			// back through playerConnection.
			if (!Audio264554.this.serviceBound) {
				serviceBinding = true;
				bindService(intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lowercases the class label, giving "audio_event".
	 */
	private static String buildEventName() {
		return AUDIO_CLASS_NAME.toLowerCase() + "_event";
	}

	private String typeName(int type) {
		String typeStr = "";
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				typeStr = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				typeStr = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				typeStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeStr;
	}

	/**
	 * Negative indexes, such as a row without a position, are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		String action = buildEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * statusText keeps the shown title for the bundle and for the Stopped check in
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onCreateTrackMenu(
			ContextMenu menu, int index) {
		// The item id is the track index that onContextItemSelected reads back. An invalid index
		// adds nothing.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_INFO_GROUP, index, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
							R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices with a phone radio, the same test
				// setRingtone applies.
				if (showRingtoneMenu) {
					if (hasTelephony()) {
						menu.add(SET_RINGTONE_GROUP, index, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationMenu) {
					menu.add(SET_NOTIFICATION_SOUND_GROUP, index, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmMenu) {
					menu.add(SET_ALARM_SOUND_GROUP, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (showShareMenu) {
					menu.add(SHARE_TRACK_GROUP, index, 0,
							R.string.audio_context_menu_share);
				}
				// Groups 11 to 19 are offered by the item's kind, its cache state and the player.
				if (item != null) {
					// Without a bound cache service, CacheItem.empty() stands in, so the state and
					// downloaded checks below still have an object to read.
					CacheItem cacheItem = cacheService != null ?
							cacheService.getItem(item.uri) : CacheItem.empty();
					// The pause, stop and reset entries below need this row to be the service's
					// current track in this same playlist.
					boolean currentSong = isServicePlayingPlaylist()
							&&  playlist.isCurrentIndex(index);
					// A row that is downloading offers only cancel. A downloadable row that is not
					// downloaded offers download-and-play and download-only instead.
					if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CANCEL_CACHE_GROUP, index, 0,
								R.string.audio_context_menu_cancel_download);
					} else if (item.isDownloadable()  &&  !cacheItem.downloaded) {
						menu.add(CACHE_TRACK_GROUP, index, 0,
								R.string.audio_context_menu_download_and_play);
						menu.add(CACHE_ONLY_GROUP, index, 0,
								R.string.audio_context_menu_download);
					}
					// Downloaded rows get play-download and delete. All other rows get a plain
					// play entry.
					if (cacheItem.downloaded) {
						menu.add(PLAY_FROM_HERE_GROUP, index, 0,
								R.string.audio_context_menu_play_download);
						menu.add(DELETE_CACHED_FILE_GROUP, index, 0,
								R.string.audio_context_menu_delete_download);
					} else {
						menu.add(PLAY_ONLY_FROM_HERE_GROUP, index, 0,
								R.string.audio_context_menu_play);
					}
					if (currentSong  &&  service.isPlaying()) {
						menu.add(PAUSE_PLAYBACK_GROUP, index, 0,
								R.string.audio_context_menu_pause);
					}
					if (currentSong  &&  !service.isStopped()) {
						menu.add(STOP_PLAYBACK_GROUP, index, 0,
								R.string.audio_context_menu_stop);
					}
					// Reset position applies to the current track or to any downloaded file,
					// because stored progress lives in the cache.
					if (currentSong  ||  cacheItem.downloaded) {
						menu.add(MARK_LISTENED_TO_GROUP, index, 0,
								R.string.audio_context_menu_reset_position);
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264554_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return AUDIO_CLASS_NAME;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Requests a fresh expansion. A descriptor with the path, saved modes and class name is parked
	 * in the manager's static slot, and the EXPAND intent carries the four track resource arrays.
	 * The reply comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	void expandPlaylist() {
		Intent intent = new Intent(
				"com.drasaria.chandra.nandini.Audio264554.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio264554_PlaylistManager.class);
		Playlist.PlaylistBuilder builder
				= new Playlist.PlaylistBuilder(this);
		builder.path = "Audio264554/playlist_746725_633959_264554";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.className = this.getClass().getName();
		Playlist playlist = builder.build();
		// The manager reads the playlist from this static slot rather than from the intent, so it
		// must be set before startService.
		Audio264554_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
				"com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio264554_track_files);
		intent.putExtra(
				"com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio264554_track_titles);
		intent.putExtra(
				"com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio264554_track_descriptions);
		intent.putExtra(
				"com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio264554_track_types);
		intent.putExtra(
				"com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, with this activity as both the row-click and the menu
	 * listener. Later calls only swap in the current playlist. It then restores the scroll
	 * position, settles any pending first-track play, and resyncs the cache.
	 */
	void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						Audio264554.this,
						Audio264554.this,
						playlist,
						R.layout.audio_list_row_audio264554);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter
						= (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the first fully visible row that savePlaybackState stored, defaulting to
			// row 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt(LIST_INDEX_PREF, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (pendingRefresh) {
				if (playlist != null  &&  service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					boolean servicePlayingPlaylist
							= playlist.isSameAs(servicePlaylist);
					// Starts track 0 only when the service is stopped, or paused on another
					// playlist. Playback in progress is never interrupted.
					if (service.isStopped()
							||  (service.isPaused()  &&  !servicePlayingPlaylist)) {
						playTrack(0);
					}
					// The flag clears only when both playlist and service were present; otherwise
					// onServiceConnected handles it later.
					pendingRefresh = false;
				}
			}
		}
		syncCache();
	}

	/**
	 * Replaces a running cache sync with a new one, for the current list, cache and player.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// cancel(true) makes the loop stop between items at its isCancelled check, and a
			// cancelled AsyncTask skips onPostExecute.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads playlist, service and cacheService through this reference from its
		// background thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reads the saved name, defaulting to OFF; valueOf throws if the stored name matches no
	 * constant. The fallback chain runs only if getSharedPreferences returns null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE_PREF, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (service != null) {
				mode = service.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the same fallback order.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (service != null) {
				mode = service.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Runs from onPause and before a manual refresh. It stores the first fully visible row, plus
	 * the player state and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position
					= layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when the list is empty, and is stored
			// as row 0.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(LIST_INDEX_PREF, position);
					if (playlist != null) {
						ed.putString(PLAYER_STATE_PREF,
								playlist.playerState.name());
						ed.putInt(CURRENT_TRACK_PREF,
								playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether or not it is playing;
	 * callers add isPlaying when they need that.
	 */
	private boolean isServicePlayingPlaylist() {
		return service != null  &&  playlist != null
				&&  playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime check, so write access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Only PHONE_TYPE_NONE means no radio. A missing TelephonyManager still counts as having one.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager mgr = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			int type = mgr.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Set by onCreateOptionsMenu only when the refresh action is kept, and null otherwise.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
	 * request is stored in progressWhenReady.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if there is one and drops any stored request.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The display rotation that onCreate read.
	 */
	private int displayRotation = -1;
	/**
	 * The seek bar is enabled only while the service holds this playlist. Its max becomes the
	 * track duration, the title is reloaded if the view was reset, and the once-a-second progress
	 * loop starts if the track is playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null
					&&  isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					int secs = service.getPosition();
					if (secs != -1) {
						seekBar.setProgress(secs);
						setCurrentTime(TimeFormatter.format(secs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int length = service.getDuration();
					if (length != -1) {
						setTotalTime(TimeFormatter.format(length));
					} else {
						setTotalTime("0:00");
					}
					// Each call posts another progressUpdater while playing; the chain ends when
					// isPlaying turns false.
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist.
						// Changes made in code leave playback alone.
						if (fromUser  &&  service != null) {
							if (isServicePlayingPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {

					}
				});
				updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Walks the playlist off the main thread. Downloaded entries whose file is gone are marked not
	 * downloaded, queued entries are downloaded when auto-download is on, stale PLAYING and
	 * STREAMING marks become STOPPED, and the service's current item gets a fresh status. It
	 * returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by syncCache before execute.
		 */
		Audio264554 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean needsRefresh = false;
			if (activity.playlist != null
					&&  activity.cacheService != null) {
				boolean cacheFiles = CachePreferences.isCacheEnabled();
				boolean offlineAsNeeded
						= CachePreferences.isAutoDownloadEnabled();
				if (activity.service != null) {
					// When the service holds another playlist, usePlaylist is false, so every
					// PLAYING or STREAMING entry here becomes STOPPED and none gets a fresh
					// status.
					boolean usePlaylist =
							activity.playlist.isSameAs(activity.service.getPlaylist());
					AudioItem serviceItem = usePlaylist ?
							activity.service.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0;
						 i < count  &&  !isCancelled();
						 ++i) {
						AudioItem item =
								activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentItem = item.isSameAs(serviceItem);
							boolean cacheHasItem =
									activity.cacheService.contains(url);
							if (cacheHasItem) {
								CacheItem cacheItem =
										activity.cacheService.getItem(url);
								// An entry counts as downloaded only while its file exists under
								// the cache path. If caching is turned off, hasCachedFile is
								// false, so every downloaded entry is reset.
								if (cacheItem.downloaded) {
									boolean hasFile =
											hasCachedFile(cacheFiles,
													activity.cacheService,
													url);
									if (!hasFile) {
										activity.cacheService.setDownloaded(
												url, false);
										needsRefresh = true;
									}
								}
								CacheItem.CacheState cacheState
										= cacheItem.state;
								// Queued entries are downloaded only when auto-download is
								// enabled, the item is downloadable, and it is not a live stream.
								// The last argument is false, the same as the download-only menu
								// entry.
								if (offlineAsNeeded
										&&  cacheState ==
										CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(
													item.uri,
													false,
													false);
										}
									}
								} else if (cacheState
										== CacheItem.CacheState.PLAYING
										||  cacheState
										== CacheItem.CacheState.STREAMING) {
									if (!usePlaylist
											||  !currentItem) {
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.STOPPED
										);
										needsRefresh = true;
									}
								}
							}
							// The service's current row gets STREAMING or PLAYING while playing
							// and PAUSED while paused. A stopped service leaves the row's status
							// as it was.
							if (usePlaylist  &&  currentItem) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.cacheService.setStatus(
												url,
												CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (activity.service.isPaused()) {
									activity.cacheService.setStatus(
											url,
											CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file checks run and play statuses are
					// left alone.
					int count = activity.playlist.size();
					for (int i = 0;
						 i < count  &&  !isCancelled();
						 ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean cacheHasItem =
									activity.cacheService.contains(url);
							if (cacheHasItem) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean hasFile =
											hasCachedFile(cacheFiles,
													activity.cacheService,
													url);
									if (!hasFile) {
										activity.cacheService.setDownloaded(
												url, false);
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(needsRefresh);
		}

		/**
		 * False when caching is off, the service is missing, the URL is null or empty, or no file
		 * exists at the cache service's path for the URL.
		 */
		private boolean hasCachedFile(
				boolean cacheFiles,
				AudioCacheService cacheService,
				String url) {
			boolean hasFile = true;
			if (!cacheFiles
					||  cacheService == null
					||  url == null
					||  url.length() == 0) {
				hasFile = false;
			} else {
				File file = new File(cacheService.getPath(url));
				if (!file.exists()) {
					hasFile = false;
				}
			}
			return hasFile;
		}

		/**
		 * A cancelled task never redraws. Otherwise every row is redrawn once, and only when the
		 * sync changed at least one entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean) result;
			if (!isCancelled()
					&&  needsRefresh.booleanValue()
					&&  activity.recyclerView != null) {
				RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
				if (adp != null) {
					adp.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Parks the current playlist in the manager's static slot, then asks the manager to write it
	 * to the playlist file. onStop calls this only for expandable lists while the manager is idle.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.drasaria.chandra.nandini.Audio264554.PlaylistManager.action.SAVE",
				null,
				this,
				Audio264554_PlaylistManager.class);
		intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		Audio264554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this,
				"material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted write access moves the pending request
	 * on to the storage step. A refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1
							&&  pendingPermissionOption != -1) {
						requestWriteStorage(pendingPermissionType,
								pendingPermissionOption);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionOption = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar. Play, pause and stop go to the service as actions. Prev and next
	 * move the service when it holds this list, and otherwise only move the list's marker. Shuffle
	 * toggles and repeat cycles.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service from position 0 and starts the list's
			// current index, with player type 0.
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;
					Intent intent = new Intent(
							service.getPlayAction(),
							null, this,
							service.getClass());
					int index = playlist != null ?
							playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.drasaria.chandra.nandini.extra.TRACK_INDEX",
							index
					);
					intent.putExtra(
							"com.drasaria.chandra.nandini.extra.PLAYER_TYPE",
							0);
					startService(intent);
					String action = buildEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent intent = new Intent(
							service.getPauseAction(),
							null, this,
							service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent intent = new Intent(
							service.getStopAction(),
							null, this,
							service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, only this list's current marker moves and
				// the rows redraw; nothing starts playing.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							service.getPreviousAction(),
							null,
							this,
							service.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adp = recyclerView.getAdapter();
						if (adp != null) {
							adp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							service.getNextAction(),
							null,
							this,
							service.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adp = recyclerView.getAdapter();
						if (adp != null) {
							adp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL goes to SHUFFLE, and every other mode goes back to SEQUENTIAL.
				ShuffleMode mode = loadShuffleMode();
				switch (mode) {
					case SEQUENTIAL:
						setShuffleMode(
								ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on)
						);
						break;
					default:
						setShuffleMode(
								ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off)
						);
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(
								RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the playlist index and the group id the action, as set by menu.add
		// in onCreateTrackMenu. An id of -1 goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				// Setting a sound first needs write-settings access, then storage permission;
				// requestWriteStorage runs setRingtone once both are granted.
				case SET_RINGTONE_GROUP: {
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestWriteStorage(
									RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettings(RINGTONE_PERMISSION, index);
						}
					}
				}
				break;
				case SET_NOTIFICATION_SOUND_GROUP: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestWriteStorage(
									NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettings(
									NOTIFICATION_PERMISSION, index);
						}
					}
				}
				break;
				case SET_ALARM_SOUND_GROUP: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestWriteStorage(
									ALARM_PERMISSION, index);
						} else {
							requestWriteSettings(
									ALARM_PERMISSION, index);
						}
					}
				}
				break;
				// Only stores the item and opens the progress dialog. onPrepareDialog for that
				// dialog starts the actual fetch.
				case TRACK_INFO_GROUP: {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							boolean isServer =
									audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
				case SHARE_TRACK_GROUP: {
					Intent sharingIntent = null;
					if (showShareMenu) {
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(index);
							if (audioItem != null) {
								String shareBody =
										buildNowPlayingText(audioItem);
								// If the built text is empty, the share falls back to naming the
								// app.
								if (shareBody.length() == 0) {
									String appName =
											AppInfo.getAppName(this, appNameResId);
									shareBody = getString(R.string.listening_to, appName);
								}
								sharingIntent
										= new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(
										Intent.EXTRA_TEXT, shareBody);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
				// Download and play, for non-live items only. Without a bound cache service, the
				// cache service is started with a DOWNLOAD intent and AUTOPLAY set to true
				// instead.
				case CACHE_TRACK_GROUP:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							boolean canCache = audioItem.isDownloadable();
							if (canCache) {
								boolean isServer =
										audioItem.type.isLiveStream();
								if (!isServer) {
									if (cacheService
											!= null) {
										cacheService.download(
												audioItem.uri,
												false,
												true);
									} else {
										Intent intent = new Intent(
												"com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.drasaria.chandra.nandini.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra(
												"com.drasaria.chandra.nandini.extra.AUTOPLAY",
												true);
										startService(intent);
									}
									String action = buildEventName();
									String label = getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				// Same as the entry above, but with autoplay off in both paths.
				case CACHE_ONLY_GROUP:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							boolean canCache = audioItem.isDownloadable();
							if (canCache) {
								boolean isServer =
										audioItem.type.isLiveStream();
								if (!isServer) {
									if (cacheService != null) {
										cacheService.download(
												audioItem.uri,
												false,
												false);
									} else {
										Intent intent = new Intent(
												"com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.drasaria.chandra.nandini.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra(
												"com.drasaria.chandra.nandini.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service. Without it, the choice does nothing.
				case CANCEL_CACHE_GROUP:
					if (playlist != null  &&  cacheService != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case PLAY_ONLY_FROM_HERE_GROUP:
				{
					playTrack(index);
					String action = buildEventName();
					String label = getActivityTitleForAnalytics();
				}
				break;
				case PLAY_FROM_HERE_GROUP:
				{
					playTrack(index);
					String action = buildEventName();
					String label = getActivityTitleForAnalytics();
				}
				break;
				// Pause and stop act only when the row is the current track of this same playlist
				// in the service, and they also drop any resume position.
				case PAUSE_PLAYBACK_GROUP:
					if (service != null  &&  playlist != null) {
						Playlist servicePlaylist = service.getPlaylist();
						boolean servicePlayingPlaylist
								= playlist.isSameAs(servicePlaylist);
						boolean currentSong = servicePlayingPlaylist
								&&  playlist.isCurrentIndex(index);
						if (currentSong) {
							service.startPosition = 0;
							service.setResumePlayback(false);
							Intent intent = new Intent(
									service.getPauseAction(),
									null, this,
									service.getClass());
							startService(intent);
						}
					}
					break;
				case STOP_PLAYBACK_GROUP:
					if (service != null  &&  playlist != null) {
						Playlist servicePlaylist = service.getPlaylist();
						boolean servicePlayingPlaylist
								= playlist.isSameAs(servicePlaylist);
						boolean currentSong = servicePlayingPlaylist
								&&  playlist.isCurrentIndex(index);
						if (currentSong) {
							service.startPosition = 0;
							service.setResumePlayback(false);
							Intent intent = new Intent(
									service.getStopAction(),
									null, this,
									service.getClass());
							startService(intent);
						}
					}
					break;
				// Resets the stored listening progress to 0. If the row is playing now, the player
				// also seeks to 0, and the rows redraw when anything changed.
				case MARK_LISTENED_TO_GROUP:
					if (service != null  &&  playlist != null) {
						boolean refresh = false;
						Playlist servicePlaylist = service.getPlaylist();
						boolean servicePlayingPlaylist
								= playlist.isSameAs(servicePlaylist);
						boolean currentSong = servicePlayingPlaylist
								&&  playlist.isCurrentIndex(index);
						if (currentSong) {
							service.startPosition = 0;
							service.setResumePlayback(false);
							service.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView
									.Adapter adp =
									recyclerView.getAdapter();
							if (adp != null) {
								adp.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service, or by starting it with a DELETE intent.
				case DELETE_CACHED_FILE_GROUP:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(
										audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.drasaria.chandra.nandini.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.drasaria.chandra.nandini.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the control bar, wires its buttons and the list, and restores the bundle. It then
	 * picks the playlist source: a saved or expanded list from the manager, or one built directly
	 * from the resource arrays. While the manager is already busy, the answer arrives later as a
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio264554_activity_title);

		ViewStub stub = findViewById(
				R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout from replacing the stub's id, so R.id.music_controls
			// still finds the control bar in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(
					R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ibPrev = findViewById(R.id.prev);
		if (ibPrev != null) {
			ibPrev.setOnClickListener(this);
		}
		ImageButton ibNext = findViewById(R.id.next);
		if (ibNext != null) {
			ibNext.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(
				R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource is resolved once, for the share fallback text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean refreshSet = false;

		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean(
					SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedState.getString(
					LAST_BAD_HTML_KEY);
			pendingItem = savedState.getParcelable(
					GETTING_TRACK_INFO_KEY
			);
			// A fetch that was pending at save time counts like an open info dialog when choosing
			// the load age below.
			refreshSet = pendingItem != null;
			trackInfoTitle = savedState.getString(
					TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedState.getString(
					TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedState.getString(
					TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedState.getString(
					TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedState.getString(
					TRACK_INFO_SHOUTCAST_KEY
			);
			trackInfoDescription = savedState.getString(
					TRACK_INFO_DESCRIPTION_KEY
			);
			trackInfoScrollY = savedState.getInt(
					TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedState.getString(
					STATUS_TEXT_KEY);
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedState.getBoolean(
					START_PROGRESS_KEY);
			needRefreshAction = savedState.getBoolean(
					EXPAND_PLAYLIST_KEY);
			playlistExpandable = savedState.getBoolean(
					PLAYLIST_IS_EXPANDABLE_KEY);
		}
		// pendingRefresh always starts false; nothing in onCreate sets it.
		pendingRefresh = false;
		if (!Audio264554_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio264554_track_types,
					R.array.Audio264554_track_files);
			// Expandable lists are loaded through the manager. With info showing or pending, the
			// age sent is 0 instead of one day.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo  ||  refreshSet ?
						0 : PLAYLIST_MAX_AGE_MILLISECS;
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built straight from the four parallel resource arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistBuilder builder
						= new Playlist.PlaylistBuilder(this);
				builder.path = "Audio264554/playlist_746725_633959_264554";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio264554_track_files,
						R.array.Audio264554_track_titles,
						R.array.Audio264554_track_descriptions,
						R.array.Audio264554_track_types);
				trackBuilder.source = PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = this.loadShuffleMode();
				trackBuilder.repeatMode = this.loadRepeatMode();
				trackBuilder.className = this.getClass().getName();
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// A manager that is already loading or expanding is left to finish. A fresh start only
			// works out whether the refresh action is needed.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio264554_track_types,
						R.array.Audio264554_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio264554_PlaylistManager
					.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this,
				findViewById(
						R.id.contentAdLayout));
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// WHITE is the no-swatch value, so theme colors apply until onToolbarSwatchReady supplies
		// the real ones.
		applyColors(Color.WHITE);
	}

	/**
	 * The progress dialog can be cancelled, and cancelling it stops the running fetch. The info
	 * dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
	 * its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Without a running task, cancelling only dismisses the dialog and leaves
						// pendingItem set.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when the share action is enabled. The refresh item
	 * is kept only for expandable lists, and a spinner requested earlier starts as soon as the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends in the superclass's three-argument overload, passing the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the info fetch so its callback does not come back after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		service = null;
	}

	/**
	 * Handles the toolbar menu; items left unhandled go to the superclass. The share text prefers
	 * the service's now-playing text, then the current playlist item, and finally the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			// Saves the scroll position before starting a new expansion, so setupAdapter can
			// restore it when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (service != null) {
					Intent intent = new Intent(
							service.getStopAction(),
							null, this,
							service.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share: {
				String nowPlaying = "";
				if (service != null  &&  service.hasTrack()) {
					String title = service.getNowPlayingText();
					if (title != null  &&  title.length() > 0) {
						// The service's "no track" placeholder is not shared as a title. The URL
						// can still be added below.
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to,
									title);
						}
					}
					AudioItem audioItem = service.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.shouldShareUrl()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else {
					// With no track loaded in the service, the text comes from this list's current
					// item, if any.
					if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(audioItem);
					}
				}
				if (nowPlaying.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameResId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sharingIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every pause, so list position and player state are saved before the screen can
		// be killed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, it fills the title and shows each of the artist, album, year, status
	 * and description rows only when its text is non-empty. For the progress dialog, it starts the
	 * fetch suited to pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo
					&&  trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					// An empty title shows the "no title" string instead of a blank.
					if (trackInfoTitle != null
							&&  trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(
								R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null
						&&  trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				TextView albumView = trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null
						&&  trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				TextView yearView = trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null
						&&  trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&&  trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null
						&&  trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, when the description
							// has a height. It restores the offset saved before recreation, or 0
							// for a new dialog.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A restored pendingItem also lands here, so a fetch cut off by recreation starts
			// again.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// Live streams are queried only if this URI did not fail last time. A repeat
					// of the failed URI shows an empty result without a new request.
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.OnRetrieved callback
								= new MetadataFetchTask.OnRetrieved() {
							@Override
							public void onRetrieved(String url, TrackResult info) {
								// Remember a stream whose status page could not be read
								if (info == null) {
									lastBadHtml = url;
								}
								// A null result is turned into the empty result so showTrackInfo
								// takes its title-only branch.
								showTrackInfo(item, info != null ?
										info : TrackResult.empty());
							}
						};
						MetadataFetchTask task
								= new MetadataFetchTask(
								callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					// Non-live items are read from the asset or from the file or URI. The callback
					// replaces the progress dialog with the info dialog directly.
					this.pendingItem = item;
					FileOnRetrieved callback
							= new FileOnRetrieved() {
						@Override
						public void onRetrieved(String title, String artist,
												String album, String year) {
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// A track without a title tag falls back to the playlist title.
							trackInfoTitle = title != null  &&  title.length() > 0 ?
									title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								callback);
						infoTask = task;
						try {
							String filename = item.uri;

							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist.folder;
							if (folder != null  &&  !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog is shown with the
							// item's own title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(
								callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing pending, the progress dialog is removed; posting delays that until
				// after the show that triggered this prepare.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(
				R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = loadShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(
				R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = loadRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant under codes 1 to 3 runs setRingtone with the stored track index. The pending fields
	 * are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION: {
				if (grantResults.length > 0
						&&  grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionOption,
							RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0
						&&  grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionOption,
							RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION: {
				if (grantResults.length > 0
						&&  grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionOption,
							RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionOption = -1;
	}

	/**
	 * Returning to a stopped screen with an expandable list re-runs the step the manager last
	 * finished: EXPANDED expands again and SAVED reloads with the one-day age. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status
					= Audio264554_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Flags a configuration-change restart; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-dialog state and the spinner and refresh flags. The description's scroll
	 * offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		if (pendingItem != null) {
			savedState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(
						R.id.scrollview);
				if (sv != null) {
					int y = sv.getScrollY();
					this.trackInfoScrollY = y;
					savedState.putInt(TRACK_INFO_SCROLLY_KEY, y);
				}
			}
		}
		savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
		savedState.putBoolean(EXPAND_PLAYLIST_KEY, needRefreshAction);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is re-read on each start, since the setting can change while the screen
		// is stopped.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent and player type 0 unless bound or already binding;
		// playerConnection finishes the setup.
		if (!serviceBound) {
			if (!this.serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent(
						"com.drasaria.chandra.nandini.audio.action.START",
						null, this,
						AudioService.class);
				intent.putExtra(
						"com.drasaria.chandra.nandini.extra.PLAYER_TYPE",
						0);
				bindService(intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only if onStop cleared it, so one is never registered twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
			filter.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
			filter.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
			filter.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		// The cache service is bound on every start without a live cache connection;
		// cacheConnection loads the cache file and syncs.
		if (!cacheBound) {
			bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START",
							null, this, AudioCacheService.class),
					cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Enables or disables the seek bar for the current service state; a later connection calls
		// it again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache sync, releases both
	 * bindings, and unregisters all four receivers. This mirrors onStart so nothing stays bound or
	 * registered while the screen is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			if (!Audio264554_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for its connection, or one whose connection was lost, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped so they are looked up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears any stored spinner request.
		stopRefreshSpinner();
	}

	/**
	 * The running cache sync, replaced by syncCache and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * A dark color other than WHITE becomes the control bar's background. The primary color always
	 * goes through applyColors, including the WHITE fallback to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int darkColor, int primaryColor)
	{
		if (darkColor != Color.WHITE) {
			toolbarColor = darkColor;
			LinearLayout ll = findViewById(
					R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the cache's LOADED, DOWNLOADED and DELETED broadcasts and removed
	 * in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache loaded, gained or lost a file: the rows redraw and the cache syncs.
			RecyclerView.Adapter adp = recyclerView.getAdapter();
			if (adp != null) {
				adp.notifyDataSetChanged();
			}
			syncCache();
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this playlist. Otherwise it updates
	 * the controls to match the new state, position, text or error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
					intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is not a PlaybackState name.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
						// Preparing shows the new title, switches to the pause button, stops the
						// blink, and resets the position to 0:00.
						case Preparing:
							if (service != null) {
								setTrackTitle(service.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null
									&&  currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Paused shows play and starts the current-time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Playing reloads duration and position and restarts the progress loop
						// through updateSeekBar.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null
									&&  currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Stopped resets position and buttons. It also blanks the title unless it
						// already shows the "no track" text.
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(
										R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null
									&&  currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null
									&&  !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Every state change redraws the rows and resyncs the cache, so row marks
					// follow the player.
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) {
						adp.notifyDataSetChanged();
					}
					syncCache();
				} else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action)) {
					// The SEEK_POSITION extra is in the same units as the seek bar, and a missing
					// extra counts as 0.
					if (seekBar != null) {
						int secs = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);
						seekBar.setProgress(secs);
						setCurrentTime(TimeFormatter.format(secs));
					}
				} else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string. While stopped, any other text is
					// blanked unless "no track" is already showing.
					if (nowPlayingText == null
							||  nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (service != null
							&&  service.getState() == AudioService.PlaybackState.Stopped
							&&  statusText != null
							&&  !statusText.equals(
							getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.drasaria.chandra.nandini.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drasaria.chandra.nandini.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded or expanded lists replace the activity's
	 * list, take the saved modes, and are merged with the service's list. PLAYLIST_NOT_LOADED
	 * falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service follows the new list if it
				// has none or held the old one.
				boolean updateService =
						service == null ?
								false : service.getPlaylist() == null  ||
										service.getPlaylist().isSameAs(playlist);
				RepeatMode mode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// The manager hands the result over through its static slot, not through the
				// intent.
				Playlist loadList =
						Audio264554_PlaylistManager.getCurrentPlaylist();
				if (loadList != null) {
					playlist = loadList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					if (service != null) {
						// The service keeps its own playlist unless it holds the same one
						boolean syncService = true;
						Playlist servicePlaylist = service.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.checkConsistency();
							// An equal list needs no merge. A different instance of the same list
							// takes over the service's position, and an unrelated list leaves the
							// service untouched.
							if (!servicePlaylist.matches(playlist)) {
								boolean samePlaylist =
										servicePlaylist.isSameAs(loadList);
								if (samePlaylist) {
									// If the service's index no longer points at its current item,
									// the item is looked up in the new list, first as an item and
									// then by URI. For example, an item that moved from index 3 to
									// 5 makes index 5 current.
									int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
									boolean serviceItemIsCurrent = servicePlaylistIndex == -1 ?
											false : AudioItem.areSame(
											servicePlaylist.getItem(servicePlaylistIndex),
											service.getCurrentItem());
									if (!serviceItemIsCurrent) {
										AudioItem serviceItem = service.getCurrentItem();
										if (serviceItem != null) {
											servicePlaylistIndex = loadList.indexOf(serviceItem);
											if (servicePlaylistIndex == -1) {
												servicePlaylistIndex = loadList.indexOfUrl(serviceItem.uri);
											}
										} else {
											servicePlaylistIndex = -1;
										}
									}
									if (loadList.isValidIndex(servicePlaylistIndex)) {
										loadList.setCurrentIndex(servicePlaylistIndex);
									}
								} else {
									syncService = false;
								}
							}
							// The new list takes the service's player state so the rows show the
							// correct play mark.
							if (syncService) {
								loadList.playerState = service.getState();
							}
						}
						if (syncService) {
							service.setPlaylist(loadList);
							service.startPosition = 0;
						}
					}

					setupAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A loaded list is written back to the playlist file right away.
					savePlaylist();
					// Runs after the merge above, so a service that held the old list ends up with
					// the new list either way.
					if (updateService) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					updateSeekBar();
					if (service != null) {
						if (isServicePlayingPlaylist()) {
							if (service.getState() ==
									AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the list is built again by expansion.
				expandPlaylist();
			} else if ("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as PLAYLIST_LOADED, except the list is not saved again and the
				// spinner stops when done.
				boolean updateService =
						service == null ?
								false : service.getPlaylist() == null  ||
										service.getPlaylist().isSameAs(playlist);
				RepeatMode mode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadList =
						Audio264554_PlaylistManager.getCurrentPlaylist();
				if (loadList != null) {
					playlist = loadList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					if (service != null) {
						// The service keeps its own playlist unless it holds the same one
						boolean syncService = true;
						Playlist servicePlaylist = service.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.checkConsistency();
							if (!servicePlaylist.matches(playlist)) {
								boolean samePlaylist =
										servicePlaylist.isSameAs(loadList);
								if (samePlaylist) {
									int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
									boolean serviceItemIsCurrent = servicePlaylistIndex == -1 ?
											false : AudioItem.areSame(
											servicePlaylist.getItem(servicePlaylistIndex),
											service.getCurrentItem());
									if (!serviceItemIsCurrent) {
										AudioItem serviceItem = service.getCurrentItem();
										if (serviceItem != null) {
											servicePlaylistIndex = loadList.indexOf(serviceItem);
											if (servicePlaylistIndex == -1) {
												servicePlaylistIndex = loadList.indexOfUrl(serviceItem.uri);
											}
										} else {
											servicePlaylistIndex = -1;
										}
									}
									if (loadList.isValidIndex(servicePlaylistIndex)) {
										loadList.setCurrentIndex(servicePlaylistIndex);
									}
								} else {
									syncService = false;
								}
							}
							if (syncService) {
								loadList.playerState = service.getState();
							}
						}
						if (syncService) {
							service.setPlaylist(loadList);
							service.startPosition = 0;
						}
					}

					setupAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (updateService) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.drasaria.chandra.nandini.Audio264554.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
