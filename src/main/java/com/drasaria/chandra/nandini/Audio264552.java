/*
 * Runs an audio playlist screen that drives a bound playback service and a bound download-cache
 * service, and offers per-track actions such as ringtone, share, download and track info. onCreate
 * either builds the playlist directly from resource arrays or asks a playlist manager service to
 * load or expand it, with the reply arriving through a broadcast receiver. onStart binds both
 * services and registers four receivers; onStop saves, unbinds and unregisters them, so every
 * callback that touches the service fields must cope with them being null. The `playlist` field is
 * shared by the UI, the service and a background cache-sync task, which each read or replace it.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio264552 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast triggers a full resync, whatever its action; syncCacheStates
			// cancels a running sync first, so a burst of broadcasts leaves at most one task
			// running.
			syncCacheStates();
		}
	}

	//--- inner class ----------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Service broadcasts are dropped unless the service is playing this screen's playlist,
			// so playback started from another playlist never changes these controls.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action))
				{
					// The service state has changed.  Use this to update the UI.
					String strPlaybackState = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
					intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
					// The extra must be the exact name of a PlaybackState constant; valueOf throws
					// on null or on any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strPlaybackState);
					switch (state)
					{
						// A new track is starting: the title comes from the service, the pause
						// button shows, the paused-time blinking stops and the position resets to
						// zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						
						// On stop the title is cleared unless it already shows the no-track text,
						// so that placeholder stays visible after a stop.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						
						// Blinking the elapsed time is the only paused cue besides the play button
						// reappearing.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						
						default:
							break;
					}
					
					// Rows show player state, so every state change redraws the list and then
					// reconciles the cache states in the background.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					syncCacheStates();
				}
				else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar takes from getDuration.
						int pos = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				}
				else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String strNowPlaying = intent.getStringExtra("com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
					// An empty or null text becomes the no-track placeholder. When the service is
					// stopped and the label shows anything other than the placeholder, the new
					// text is blanked, so a stopped player never shows a stale track name.
					if ( (strNowPlaying == null) || (strNowPlaying.length() == 0) )
					{
						strNowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								strNowPlaying = "";
					}
					
					setTrackTitle(strNowPlaying);
				}
				else if ("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.drasaria.chandra.nandini.broadcast.ERROR".equals(action))
				{
					String strError = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
					// The service's error text replaces the track title; a broadcast without a
					// message leaves the title as it was.
					if (strError != null)
						setTrackTitle(strError);
				}
			}
		}
	}

	/**
	 * Receives the results of the ringtone-setting service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.drasaria.chandra.nandini.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	//--- inner class ----------------------------------------------
	
	/**
	 * Gets notified when PlaylistManager has finished loading or expanding a playlist. 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, because afterwards the field points at
				// the new object. A service with no playlist counts as playing this one, so it
				// receives the loaded list.
				boolean bIsPlayingCurrent = (audioService != null) &&
											((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Repeat and shuffle come from the saved preferences and overwrite whatever the
				// loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShufflePref();
				
				// The manager hands the result over through a static slot rather than the intent;
				// null leaves the current playlist and screen untouched.
				Playlist p = Audio264552_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Writes the list back with the preference modes applied.
					savePlaylist();

					// The service is given the new object and restarted from position zero so it
					// plays the same instance the rows display.
					if (bIsPlayingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();
					
					// Loading rebuilt the rows and seek bar, so the paused blink is started again
					// when the service is paused on this playlist.
					if ((audioService != null) && isPlayingCurrentPlaylist())
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinking();
				}
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist wasn't loaded; expand it.
				expandPlaylist();
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case, but without saving here: expandPlaylist
				// already asks the manager to save after expanding.
				boolean bIsPlayingCurrent = (audioService != null) &&
											((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShufflePref();
				
				Playlist p = Audio264552_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (bIsPlayingCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The refresh spinner collapses even when no playlist came back, so it cannot stay
				// spinning.
				collapseRefreshAction();
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No UI feedback required.
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING gets a UI response (stopping the spinner); other statuses
				// are ignored. valueOf throws if the status string is not a PlaylistStatus name.
				String strStatus = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// --- inner class ------------------------------------------------
	
	/*
	 * Background task that syncs the cache states of the playlist items with the player.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute; syncCacheStates does so. The background work reads this
		 * activity's fields directly.
		 */
		Audio264552 activity;
		
		/**
		 * Walks every row and reconciles its cache record with the file on disk and with the
		 * player, returning a Boolean that says whether any record changed so onPostExecute knows
		 * whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean bModified = false;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// The cache preferences are read once per run, so a change during the loop takes
				// effect only on the next sync.
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// When the service plays another playlist, a placeholder item is used; the
					// checks below also require playlistsMatch, so no row of this list is treated
					// as current.
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = (playlistsMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Stops early once cancelled, which happens whenever a newer sync starts or
					// the activity stops.
					for (int idx = 0; (idx < count) && !isCancelled(); ++idx)
					{
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							
							// A downloaded item whose file is no longer usable is flagged as not downloaded.
							if (activity.audioCacheService.contains(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// A row flagged downloaded is reset when caching is off or its
								// file is gone; for example, with caching disabled every
								// downloaded row is reset on the next sync.
								if (cacheItem.downloaded &&
									!(cachingEnabled && activity.isCachedFile(itemUri)))
								{
									activity.audioCacheService.setDownloaded(itemUri, false);
									bModified = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows start downloading, except
								// items that are not downloadable or are live streams.
								if (autoDownload &&
									(state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
										if (!item.type.isLiveStream())
											activity.audioCacheService.download(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										 (state == CacheItem.CacheState.STREAMING))
								{
									// A row still marked playing or streaming that is no longer
									// the player's current item is set back to STOPPED.
									if (!playlistsMatch || !isCurrentAudioItem)
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										bModified = true;
									}
								}
							}
							
							// The current row takes its state from the player: streaming or
							// playing while playing, paused while paused. If the player is
							// neither, the row keeps whatever state it had.
							if (playlistsMatch && isCurrentAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										bModified = true;
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										bModified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									bModified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the downloaded flags are checked; play
					// states are left alone.
					int count = activity.playlist.size();
					for (int idx = 0; (idx < count) && !isCancelled(); ++idx)
					{
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null)
						{
							String itemUri = item.uri;
							
							// A downloaded item whose file is no longer usable is flagged as not downloaded.
							if (activity.audioCacheService.contains(itemUri) &&
								activity.audioCacheService.getItem(itemUri).downloaded &&
								!(cachingEnabled && activity.isCachedFile(itemUri)))
							{
								activity.audioCacheService.setDownloaded(itemUri, false);
								bModified = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}
			
			// Consumed by onPostExecute.
			return new Boolean(bModified);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/*
		 * Update the UI.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only when the run changed something, was not cancelled, and the list still
			// exists.
			Boolean bResult = (Boolean) result;
			if (!isCancelled() &&
				bResult.booleanValue() &&
				(activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this screen shares one reachability check for the parent
	 * screen.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * Null until audioServiceConnection connects and again after onDestroy; most uses check for
	 * null first.
	 */
	private AudioService audioService;
	private ActiveSync downloadCache;
	/**
	 * Set from bindService's return value and by the connection callback; onStop unbinds only when
	 * it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * The last text given to setTrackTitle; saved in instance state and compared with the no-track
	 * placeholder by the receivers.
	 */
	private String statusText;
	private int toolbarColor;
	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private Playlist playlist;
	/**
	 * When true, refreshAdapter or the service connection starts track 0 and then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * Records a spinner request made before the options menu exists; onCreateOptionsMenu honours
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for playlists the manager loads
	 * or expands.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is built by the manager service (load or expand) instead of directly
	 * from resource arrays; controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means no ringtone request is waiting; it and the ringtone type below survive across the
	 * permission dialog and the system settings screen.
	 */
	private int pendingItemIndex = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Item whose info the progress dialog is fetching; non-null while a fetch is pending and saved
	 * across recreation so the fetch can restart.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * True while the track-info dialog is up; reset by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml treats a URI equal to this value as already known; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which onCreate calls.
	 */
	private int textColor = -536870913;
	/**
	 * Tint for the off state of the shuffle and repeat icons; a blend of the toolbar primary color
	 * and textColor when a toolbar theme exists.
	 */
	private int indicatorColor = -536870913;
	/**
	 * serviceBound becomes true only on connection, bindRequested as soon as bindService is
	 * called; onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * These flags decide which context-menu entries are added and which selections are acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Bound to the thread that constructs the activity, the main thread, so runnables posted from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * At most one cache sync runs; syncCacheStates and onStop cancel the previous one.
	 */
	private PlaylistCacheTask cacheTask;
	
	// Builds the text shared for a track.
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)" using only the non-empty parts, plus the URI when
		// the item asks for it. Example: title "Song", artist "A", no album, year "1999" gives
		// "Song (A, 1999)". With no title the URI alone is used, with neither it is empty; the
		// result is always passed through the listening_to format.
		String info;
		
		if (item != null)
		{
			info = item.title;
			if ( (info != null) && (info.length() > 0) )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = info + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;
					info = details + ")";
				}
				
				// The URL goes after the details with one space.
				if (item.shouldShareUrl())
				{
					if (info.length() > 0)
						info += " ";
					info += item.uri;
				}
			}
			else if ( (item.uri != null) && (item.uri.length() > 0) )
			{
				info = item.uri;
			}
			else
			{
				info = "";
			}
		}
		else
		{
			info = "";
		}

		return getString(R.string.listening_to, info);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio264552_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * A color of -1 means "derive it": text becomes the contrast color of the toolbar theme's
	 * primary color. Any other value is used as is.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
		}
		else
		{
			textColor = color;
		}
		// Falls back to the text color when no toolbar theme is found by the lookup below.
		indicatorColor = textColor;
		
		// Indicator color is a blend of the toolbar primary and the text color, which gives the
		// inactive mode icons a different tint from the active ones.
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int colorPrimary = ThemeUtils.getPrimaryColor(this, toolbarTheme);
			indicatorColor = ThemeUtils.blendColors(colorPrimary, textColor);
		}
		
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(textColor);
		
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(textColor);
		
		ImageView rewIcon = findViewById(R.id.prev);
		if (rewIcon != null)
			rewIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView ffIcon = findViewById(R.id.next);
		if (ffIcon != null)
			ffIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(textColor);
	}

	/**
	 * Applies the shuffle mode to both this screen's playlist and the service's, persists it, and
	 * toasts only when text is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service copy is reshuffled only if its order differs from the local one just
		// shuffled. When both fields hold the same object the order already matches, so it is not
		// shuffled twice.
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if ( (playlist == null) || !p.hasSameOrder(playlist) )
					p.shuffle();
		}
		updateShuffleIndicator(mode);
		
		// Stored as the enum name so getShufflePref can read it back with valueOf; commit writes
		// synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ( (toastText != null) && (toastText.length() > 0) )
			showToast(toastText);
	}

	/**
	 * Same pattern as setPlaylistMode: service, local playlist, indicator, then the persisted
	 * REPEAT_MODE name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}
	
	/**
	 * OFF and ALL_TRACKS share the repeat icon and differ only in tint; ONE_TRACK switches to the
	 * repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF:
					icon.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
					icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
					icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
					// Each setColorFilter replaces the previous filter, so the next line decides
					// the final tint.
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			switch (shuffleMode)
			{
				// SHUFFLE keeps the current drawable and only changes its tint to the active text
				// color.
				case SHUFFLE:
					icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					icon.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
					icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateModeIndicators()
	{
		// Reads the stored preferences rather than the playlist, so the icons follow what was last
		// saved.
		updateShuffleIndicator(getShufflePref());
		updateRepeatIndicator(getRepeatModePref());
	}
	
	private void startBlinking()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}
	
	/**
	 * Forces the time visible because the blinker may have left it invisible mid-cycle.
	 */
	private void stopBlinking()
	{
		if ((progressBlinker != null) && (currentTimeView != null))
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private boolean isNewBadHtml(String s)
	{
		// True for any non-null URI other than lastBadHtml; the track-info path fetches stream
		// metadata only when this is true.
		return ( (s != null) && !s.equals(lastBadHtml) );
	}
	
	private boolean isCachedFile(String url)
	{
		// False without a cache service or for a null or empty URL, so `getPath` is only
		// asked about real URLs.
		return (audioCacheService != null) && (url != null) && (url.length() > 0) &&
			   new File(audioCacheService.getPath(url)).exists();
	}
	
	private boolean hasPhoneService()
	{
		// No TelephonyManager is read as having a phone, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			return true;
		}
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// Compares this screen's playlist with the service's playlist through isSameAs.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) );
	}
	
	/**
	 * Gives the service the new playlist, keeping the current track selected if it is still in it.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkConsistency();
				// The `playlist` field is compared, which the receivers have already set to
				// newPlaylist. When the service list matches it, no index needs copying.
				if (!current.matches(playlist))
				{
					// A service playing an unrelated list keeps it; this returns without handing
					// over the new one.
					if (!current.isSameAs(newPlaylist))
						return;
					
					// Keeps the service's index when that slot still holds the item being played;
					// otherwise searches the new list by item and then by URL. Example: the
					// service item X is not at its stored index but sits at position 5 of the new
					// list, so index 5 is selected.
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUrl(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					
					// The index is applied only if isValidIndex accepts it, so a miss leaves the
					// new list's own selection.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the live player state so the rows show play or pause correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void requestStoragePermission(int ringtoneType, int itemIndex)
	{
		// Stored first so the dialog, the permission result or the settings return can carry on
		// later. The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
		// code.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		// Do we have the permission required to write files?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Offer an explanation.
				String strMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(strMessage, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = new String[1];
								permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// Reads the field because this listener runs later; the field
								// still holds the type stored at the start of this method.
								ActivityCompat.requestPermissions(Audio264552.this, permissions, pendingRingtoneType);
								break;
							}
							default:
							{
								// User cancelled.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// User cancelled.
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed - request the permission.
				String [] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
				
				// Execution continues in onRequestPermissionsResult().
			}
		}
		else
		{
			// Permission already held: map the menu code to a RingtoneManager type and act at
			// once, then clear the pending state.
			switch (ringtoneType)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	
	private void requestSettingsPermission(int ringtoneType, int itemIndex)
	{
		// Held across a trip to the system settings screen; onActivityResult picks them up under
		// request code 50.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		
		String strMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(strMessage, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the write-settings page for this package; the result returns to
						// onActivityResult with code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.drasaria.chandra.nandini")); 
						startActivityForResult(intent, 50);
						break;
					}
					
					default:
					{
						// User cancelled.
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// User cancelled.
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 the permission is granted at install, so no runtime check is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			// Do we have the permission required to modify phone settings?
			return (Settings.System.canWrite(this));
		}
	}

	// Hands the selected item to the ringtone-setting service.
	private void setRingtone(int itemIndex, int type)
	{
		// Checks in order: storage mounted, playlist present, index valid, item not a live stream,
		// and, for a ringtone, a phone; only then is the service started.
		String extState = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(extState) )
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeText = getRingtoneTypeName(type); 
						String cantUseLiveText = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, cantUseLiveText, Toast.LENGTH_LONG).show();
					}
					else if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE) )
					{
						// Ringtones are refused on devices with no phone; notification and alarm
						// sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist folder and the type; its results
						// come back through SetRingtoneReceiver.
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeText = getRingtoneTypeName(type);
			String cantSetText = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, cantSetText, Toast.LENGTH_LONG).show();
		}
	}

	
	private void setCurrentTime(String s)
	{
		// Views are looked up lazily; onStop nulls some cached views, which forces a fresh lookup
		// here.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}
	
	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setTrackTitle(String s)
	{
		// Recorded even when the view is missing, so the text still reaches the saved instance
		// state.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default: //error
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private void showToast(String s)
	{
		if ( (s != null) && (s.length() > 0) )
		{
			// One Toast is reused, so quick repeated taps replace the text instead of queuing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by `which`; a back press goes
		// to cancelListener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setPositiveButton(android.R.string.ok, clickListener)
			   .setNegativeButton(android.R.string.cancel, clickListener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}

	void showTrackInfo(final AudioItem audioItem, final TrackResult result)
	{
		// Clears the task fields at once because this runs from the task callback, which may be on
		// a worker thread; the UI work is posted to the main thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					
					String lineEnding = System.getProperty("line.separator");
					
					// Compared by reference with TrackResult.empty(); a null or empty result shows
					// only the item title and no stream section.
					if ( (result == null) || (result == TrackResult.empty()) )
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The stream's current song goes under the item title after a blank line.
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + lineEnding + lineEnding + result.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						
						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast =
								((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnding +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding +
								getString(R.string.metadata_bitrate, result.bitrate); 
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load the playlist, expanding it if we have to.
		Intent loadIntent = new Intent("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.LOAD", null, this, Audio264552_PlaylistManager.class);
		// The manager loads this file only if it is no older than maxAgeMillis, then replies
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		loadIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264552_playlist.json");
		loadIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
		
		// Execution continues in our PlaylistManagerReceiver.
	}
	
	void expandPlaylist()
	{
		// Uses the application context so the service intent does not hold on to this activity.
		Intent expandIntent = new Intent("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264552_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio264552/playlist_746725_633959_264552";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShufflePref();
		builder.repeatMode = getRepeatModePref();
		builder.className = getClass().getName();
		// Seeds the manager's static slot with a playlist that has modes and class name but no
		// tracks; the service fills it from the resource arrays named below.
		Audio264552_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264552_track_files);
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264552_track_titles);
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264552_track_descriptions);
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264552_track_types);
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264552_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		expandRefreshAction();
		
		// Execution continues in our PlaylistManagerReceiver.
	}
	
	// Reconciles the cache states of the rows with the cache and the player in the background.
	private void syncCacheStates()
	{
		// An AsyncTask instance runs only once, so each sync needs a new task; the old one is
		// cancelled so results come in order.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	/**
	 * Rebuild the play list adapter using the current play list.
	 */
	void refreshAdapter()
	{
		// Creates the adapter the first time, later swaps only its playlist, then restores the
		// scroll position that savePlaylistState stored.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this,
															this,				// TrackClickListener
															this,				// TrackMenuListener
															playlist,			// Playlist
															R.layout.audio_list_row_audio264552));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}
			
			if (pendingRefresh && (playlist != null) && (audioService != null))
			{
				boolean bIsPlayingCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Auto-start plays track 0 only when the service is stopped, or paused on another
				// playlist, so current playback is not interrupted.
				if ( audioService.isStopped() ||
					 (audioService.isPaused() && !bIsPlayingCurrent) )
				{
					playTrack(0);
				}
				
				pendingRefresh = false;
			}
			syncCacheStates();
		}
	}
	
	private Playlist.ShuffleMode getShufflePref()
	{
		Playlist.ShuffleMode mode = null;
		
		// Values are stored with mode.name(), so they read back exactly; valueOf throws on any
		// other stored string. With nothing stored the default is SEQUENTIAL.
		SharedPreferences prefs = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );

		// Reached only when no preferences object is returned: then the playlist, then the
		// service, then SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	/**
	 * Mirrors getShufflePref: stored REPEAT_MODE, default OFF, with the same fallback chain.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}
	
	private void savePlaylistState()
	{
		// Stores the first fully visible row so refreshAdapter can scroll back to it.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example on an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Player state and current track are saved only when a playlist exists.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and on this playlist; in every other case play shows, so
		// exactly one of the two is visible.
		boolean playerActive = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playerActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playerActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

// Handle returns from API 23 call to Settings.ACTION_MANAGE_WRITE_SETTINGS -----
	
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		// Code 50 is the return from the write-settings screen; if writing is now allowed, the
		// waiting request moves on to the storage permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values are needed to go on; otherwise nothing waits.
				if ( (pendingRingtoneType != -1) && (pendingItemIndex != -1) )
				{
					requestStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The request codes 1 to 3 are the ringtone types that requestStoragePermission passed.
		switch (requestCode)
		{
			case 1:
				// An empty result array (an interrupted request) or a refusal sets nothing.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Cleared for every request code, whether or not the permission was granted.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
	
	
	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist travels through the manager's static
		// slot set on the next line.
		Intent saveIntent = new Intent("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.SAVE", null, this, Audio264552_PlaylistManager.class);
		saveIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264552_playlist.json");
		Audio264552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
		
		// Execution continues in our PlaylistManagerReceiver.
	}
	
	// AndromoActivity callbacks ----------------------------------------------

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int windowBarColor)
	{
		// -1 means no swatch color; the controls keep their layout background.
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;
			
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(windowBarColor);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio264552_activity_title);
		
		// Add the main music playback / transport controls.
		ViewStub mediaControls = findViewById(R.id.music_controls);

		// The transport controls are inflated before the buttons are looked up, so the lookups
		// below can find them.
		if (mediaControls != null)
		{
			mediaControls.setLayoutResource(R.layout.music_controls);
			mediaControls.setInflatedId(View.NO_ID);
			View inflated = mediaControls.inflate();
			if (inflated == null)
				mediaControls.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// Build the list adapter.
		recyclerView = findViewById(R.id.recycler);
		// No null check here, so the layout must contain the recycler view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not looked up yet".
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		
		// Initialize the playlist.
		boolean trackInfoPending = false;
		// Restores the track-info dialog state and the menu flags after recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open dialog both count as pending.
			trackInfoPending = (gettingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// No auto-start on creation.
		pendingRefresh = false;
		// When the manager is idle, this screen decides the source; when busy, it waits for the
		// manager's reply through the receiver.
		if (!Audio264552_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager; others are built synchronously from the
			// four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264552_track_types, R.array.Audio264552_track_files);
			if (playlistExpandable)
			{
				// Attempt to load the saved playlist; otherwise we'll be told to expand it.
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 86400000;	// 0 forces reexpansion; otherwise 24 hours
				loadPlaylist(maxAge);
				
				// Execution continues in PlaylistManagerReceiver.
			}
			else
			{
				// Use the static arrays to build the playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio264552/playlist_746725_633959_264552";
				Playlist.PlaylistBuilder urlBuilder = builder.fromResources(this,
																		 R.array.Audio264552_track_files,
																		 R.array.Audio264552_track_titles,
																		 R.array.Audio264552_track_descriptions,
																		 R.array.Audio264552_track_types);
				urlBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				urlBuilder.shuffleMode = getShufflePref();
				urlBuilder.repeatMode = getRepeatModePref();
				urlBuilder.className = getClass().getName();
				playlist = urlBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh launch while the manager is busy, the flags are computed here; after
				// recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio264552_track_types, R.array.Audio264552_track_files);
			}

			// The PlaylistManager is busy; execution will wait for the load/expand receiver.
			if (Audio264552_PlaylistManager.isExpanding(this))
				expandRefreshAction();
		}
		
		// Set the UI volume control buttons to affect the music stream volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Allocate a location for banner ads...
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Derives colors from the theme now; onToolbarSwatchReady may override them later.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Id 2 is the track-info dialog, id 3 the progress dialog shown while info is fetched.
		switch (id)
		{
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface di, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
				
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling the progress dialog cancels the fetch and clears the pending
						// item so it is not restarted.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, share is always an action button with its icon; otherwise it is removed.
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; an expansion requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				expandRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the superclass's three-argument menu builder with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the fetch so its callback finds no task and no pending item.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			// Saves the scroll position, then rebuilds the playlist from its sources.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
				
			case R.id.share:
			{
				// Prefers the service's now-playing text, then the playlist's current item, then
				// the app name.
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) )
						shareText = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.shouldShareUrl())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = buildNowPlayingText( playlist.getCurrentItem() );
				}
				
				// Falls back to the app name only when nothing else produced text.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
				
			// handled stays false, so the selection is also passed to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			default:
				handled = false;
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and current track each time the screen loses focus.
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs every time a managed dialog is shown, including after recreation, so this is where
		// content is filled and fetches start.
		switch (id)
		{
			case 2:
				// Each optional section (artist, album, year, stream, description) shows only when
				// its text is non-empty; otherwise its heading, rule and text are hidden.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Posted so the scroll happens after the new text is laid out;
							// scrolling earlier would have no height to scroll.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
				
			case 3:
				// Showing the progress dialog is what starts the fetch; without a pending item it
				// is dismissed with an error.
				if (gettingTrackInfoItem != null)
				{
					final AudioItem audioItem = gettingTrackInfoItem;
					
					// For a live stream, metadata is fetched only for a URI that isNewBadHtml
					// accepts; otherwise the dialog opens with just the item's own details.
					if (audioItem.type.isLiveStream())
					{
						// The callbacks may run off the main thread, so their UI work is posted
						// through the handler.
						if ( isNewBadHtml(audioItem.uri) )
						{
							gettingTrackInfoItem = audioItem;
							
							// Reads the stream's metadata and reports back through the callback.
							TrackInfoCallback infoCallback = new TrackInfoCallback()
							{
								public void onTrackInfo(AudioItem item, TrackResult result)
								{
									showTrackInfo(audioItem, result);
								}
								public void onTrackInfoError(final String errorMessage)
								{
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												Toast.makeText(Audio264552.this, errorMessage, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
	
							// The task is kept in trackInfoTask so cancelling the dialog or
							// destroying the activity can cancel it.
							MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { audioItem.uri });
						}
						else
						{
							showTrackInfo(audioItem, TrackResult.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = audioItem;
						
						// Reads the tags of the track file and reports back through the callback.
						TrackInfoCallback infoCallback = new TrackInfoCallback()
						{
							public void onTrackInfo(AudioItem item, TrackResult result)
							{
								showTrackInfo(audioItem, result);
							}
							public void onTrackInfoError(final String message)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio264552.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
							
						// Asset items are opened by path inside the APK; an empty folder means the
						// file name alone.
						if ( audioItem.isAsset() )
						{
							// Asset-based playlist.
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							String path;

							try
							{
								String file = audioItem.uri;
								String folder = playlist.folder;
								if ( (folder != null) && !"".equals(folder) )
									path = folder + "/" + file;
								else
									path = file;
								// openFd throws IOException when the asset is missing, which is
								// handled below with a toast.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// The dismissal and toast are posted so they run after
								// onPrepareDialog returns.
								e.printStackTrace();
								trackInfoTask = null;
								
								// Could not open asset; show a message to the user.
								gettingTrackInfoItem = null;
								
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio264552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Other items are read from their URI by a file task.
							FileInfoTask fileTask = new FileInfoTask(infoCallback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// Nothing to fetch: dismiss the progress dialog and report.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio264552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu sub = shuffleModeMenu.getSubMenu();
			if (sub != null)
			{
				// Checks the radio entry that matches the stored mode, so the submenu follows the
				// indicator buttons.
				Playlist.ShuffleMode shuffleMode = getShufflePref();
				int shuffleOptionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem option = sub.findItem(shuffleOptionId);
				if (option != null)
					option.setChecked(true);
			}
		}
		
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu sub = repeatModeMenu.getSubMenu();
			if (sub != null)
			{
				// Any unexpected mode maps to the "off" entry.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int repeatOptionId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatOptionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatOptionId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatOptionId = R.id.repeat_mode_off;
						break;
				}
				MenuItem option = sub.findItem(repeatOptionId);
				if (option != null)
					option.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-built playlists are refreshed on return: an EXPANDED status re-expands, a
		// SAVED one reloads if less than 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refreshAds();
			
			PlaylistStatus status = Audio264552_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The fetch item is saved so onPrepareDialog can restart it after recreation.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog so the description reopens at the same
		// place.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read on each start so a change in preferences takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent svcIntent = new Intent("com.drasaria.chandra.nandini.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value marks the binding, so a failed bind is retried on the next
		// start.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Listen for events from AudioService so we can update the UI appropriately.
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when null; onStop unregisters and nulls
			// them, so each start registers a fresh set.
			IntentFilter filters = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
			filters.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
			filters.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
			filters.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filters);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");
			filters.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filters);
		}
		
		// Listen for the playlist manager to tell us when it's done generating or loading a playlist.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filters.addAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filters);
		}
		
		// Listen for the cache service's downloads, deletions and loads.
		if (audioCacheServiceReceiver == null)
		{
			// Any of these cache events triggers AudioCacheServiceReceiver's full resync.
			IntentFilter filters = new IntentFilter("com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");
			filters.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADING");
			filters.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
			filters.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ALREADY_IN_CACHE");
			filters.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
			filters.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filters);
		}
		
		// Brings the seek bar up to date when the service is already connected; otherwise the
		// connection callback does it.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saved only when the manager is neither saving nor expanding, so this does not write over
		// its work.
		if (playlistExpandable)
		{
			if (!Audio264552_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// Stops the background sync so it doesn't touch the screen after it stops.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
				
		// A bind still waiting for its connection, or one whose connection was lost, is released too.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Nulled so the next lookups refetch the views; a null trackTitleView also lets
		// updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner, since no manager reply can arrive while the receiver is
		// unregistered.
		collapseRefreshAction();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			// Play hands this playlist to the service and starts at its current index, or 0
			// without a playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startPos = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", startPos);
					playIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, prev and next go to it; otherwise only the
				// local selection moves and the rows redraw.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio264552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio264552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored preference.
				Playlist.ShuffleMode mode = getShufflePref();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatModePref();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}		
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bHandled = true;
		// onCreateTrackMenu puts the row index in the item id and the action code in the group id;
		// an id of -1 goes to the superclass.
		int itemIndex = item.getItemId();
		
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				default:
					bHandled = super.onContextItemSelected(item);
					break;
					
				case 1:
				{
					// Ringtone, notification and alarm (groups 1 to 3) each check settings
					// permission first, then storage; each step can pause for the user.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(1, itemIndex);
						else
							requestSettingsPermission(1, itemIndex);
					}
					break;
				}
				
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, itemIndex);
						else
							requestSettingsPermission(2, itemIndex);
					}
					break;
				}
				
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, itemIndex);
						else
							requestSettingsPermission(3, itemIndex);
					}
					break;
				}
				
				// Shares the row's text built by buildNowPlayingText, not the player's current
				// track.
				case 4: // Share
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item_ = playlist.getItem(itemIndex);
							if (item_ != null)
							{
								String shareText = buildNowPlayingText(item_);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				
				case 6:	// Track info
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(itemIndex);
						if (item_ != null)
						{
							item_.type.isLiveStream();
							// Storing the item and showing dialog 3 is what starts the fetch, in
							// onPrepareDialog.
							gettingTrackInfoItem = item_;
							showDialog(3);
						}
					}
					break;
				}
				
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(itemIndex);
						// Download-and-play: through the bound cache service if present, otherwise
						// by an intent with AUTOPLAY true.
						if ((item_ != null) && item_.isDownloadable() && !item_.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item_.uri, false, true);
							}
							else
							{
								Intent dlIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item_.uri);
								dlIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", true);
								startService(dlIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(itemIndex);
						if ((item_ != null) && item_.isDownloadable() && !item_.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item_.uri, false, false);
							}
							else
							{
								Intent dlIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item_.uri);
								dlIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
								startService(dlIntent);
							}
						}
					}
					break;
				}
				
				case 13:	// stop queued downloading
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							// Cancelling needs the bound cache service; without it nothing
							// happens.
							AudioItem item_ = playlist.getItem(itemIndex);
							if (item_ != null)
								audioCacheService.cancelDownload(item_.uri);
						}
					}
					break;
				}
				
				case 14:	// Play now
				{
					playTrack(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 15:	// Play now
				{
					playTrack(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 16:	// Pause the current track
				{
					if (audioService != null)
					{
						boolean canPause = false;
						// Pause and stop act only on the row the service is playing from this
						// playlist.
						if (playlist != null)
							canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (canPause)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				
				case 17:	// Stop the current track
				{
					if (audioService != null)
					{
						boolean canStop = false;
						if (playlist != null)
							canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (canStop)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				
				case 18:	// Reset playback position
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean needRedraw = false;
						// On the current row the player seeks to 0 and the saved progress resets;
						// on any other row only the cached progress resets.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							needRedraw = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
							needRedraw = true;
						}
						
						if (needRedraw)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				
				case 19:	// Delete local copy
				{
					if (playlist != null)
					{
						AudioItem item_ = playlist.getItem(itemIndex);
						if (item_ != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item_.uri);
							}
							else
							{
								Intent delIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item_.uri);
								startService(delIntent);
							}
						}
					}
					break;
				}
			}
		}
		else
		{
			bHandled = super.onContextItemSelected(item);
		}
		
		return bHandled;
	}
	
	@Override
	public void onTrackClick(final int itemIndex)
	{
		// Called when a row is clicked.
		if (itemIndex >= 0)
		{
			// Negative indexes, such as a click on a row being removed, are ignored.
			playTrack(itemIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int itemIndex)
	{
		// Build the context menu appropriate to the item clicked...
		if ((playlist != null) && playlist.isValidIndex(itemIndex))
		{
			// Every entry carries the row index as its id; the group number is the action that
			// onContextItemSelected switches on.
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices with a phone, matching the check in
			// setRingtone.
			if (ringtoneMenuEnabled)
				if ( hasPhoneService() )
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareMenuEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			
			// The cache and player entries (groups 11 to 19) that apply to this row.
			if ((audioItem != null) && audioItem.isDownloadable() && (audioCacheService != null))
			{
				CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
				// A downloading row offers only cancel; otherwise download-and-play, then either
				// download or play-local and delete depending on the downloaded flag.
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				else
				{
					menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					if (!cacheItem.downloaded)
						menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
					else
					{
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_download);
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
			menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
			// Pause and stop are offered only for the row the service is playing from this list.
			boolean isCurrentRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex);
			if (isCurrentRow)
			{
				menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
				menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
			}
			// Reset position applies to the current row or to any downloadable item.
			if (isCurrentRow || ((audioItem != null) && audioItem.isDownloadable()))
				menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
		}
	}
	
	private void expandRefreshAction()
	{
		// Without the menu item yet, the request is remembered and honoured in
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Expand it once the menu has been created.
			startProgressWhenReady = true;
		}
	}
	
	void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	private void playTrack(int index)
	{
		// The index is set on the playlist first so the service, given the same object, starts
		// from it.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, so a row with no item or no service does nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		
		if ( (item != null) &&
			 (audioService != null) )
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", index);
			startService(svcIntent);
			// Clearing the view makes updateSeekBar rewrite the title with the new track's text.
			trackTitleView = null;

			// If no connection yet exists, the play intent also binds; the connection callback
			// then updates the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				
				// Execution will continue in audioServiceConnection.onServiceConnected().
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar()
	{
		// Re-looked up each time because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				// Not playing this playlist; disable the seek bar.
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Max is the track duration, and positions use the same units; -1 from the
					// service shows as 0:00.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					pos = audioService.getDuration();
					if (pos != -1)
						setTotalTime(TimeFormatter.format(pos));
					else
						setTotalTime("0:00");
					
					// Starts the once-a-second position polling only while playing;
					// progressUpdater stops itself when playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only when playing this list; otherwise the
							// time label moves alone.
							if (fromUser && (audioService != null))
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				// Shown as playing only when playing and on this list.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// Cache a reference to the service.
			ServiceBinder localBinder = (ServiceBinder) binder;
			// The binder carries a reference to the service instance.
			audioService = (AudioService) localBinder.serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			// Resumes the paused blink right after connecting.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist p = audioService.getPlaylist();
				if ( (p != null) && (p.size() != 0) )
				{
					// When the service plays the same list, this screen adopts the service's
					// object so both share the same current index and state.
					if (playlist.isSameAs(p))
					{
						// Use the service's copy of the same playlist.
						playlist = p;
						
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				
				// A waiting auto-start begins only after the service is connected.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Indicators are redrawn from preferences after the connection.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			
			// Each connection asks the service to load this screen's cache file; its LOADED
			// broadcast then triggers a resync.
			audioCacheService.requestLoad("Audio264552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			downloadCache = null;
		}
	};
	
	// Blinks the current time while playback is paused.
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility, so the elapsed time shows and hides in turn while
			// paused.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
						
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
						
					// Reschedules itself every second while playing; once playback stops the chain
					// ends until updateSeekBar starts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
