/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result through local broadcasts. Every step goes through setStatus, which
 * stores the status in a volatile field and in private SharedPreferences, so other components can
 * poll it with readStatus and the is… helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist and handed to AudioService. Expand and save work on currentPlaylist, so a load
 * or setCurrentPlaylist must come first. A cancel is caught in onStartCommand on the main thread,
 * and the worker checks the cancel flags after its long steps.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591483_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile to be seen; nothing here resets it.
	 */
	private volatile boolean cancelled=false;
	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist while the service is stopped.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set by setStatus; sendErrorBroadcast and the not-loaded broadcast copy its name,
	 * so a status must be set before those are sent.
	 */
	private volatile PlaylistManagerStatus status= PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio591483_PlaylistManager() {
		super("Audio591483_PlaylistManager");
		
	}
	
	/**
	 * Passes a maximum age of 0, which makes loadPlaylist skip its staleness test, so a file of
	 * any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio591483_PlaylistManager.class);
		intent.setAction(Audio591483_PlaylistManager.ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	//returns the loaded playlist, or null when it is missing, stale,
	//cancelled or could not be read; NOT_FOUND or ERROR_LOADING is set
	//when reading the file fails.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		
		if (loader!=null) {
			try {
				long refTime=System.currentTimeMillis();
				loader.open(this, filename);
				
				// A failed read reports ERROR_LOADING; a cancel is reported by the caller.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// For example, with refTime 1,000,000 and timestamp 900,000, the age is 100,000
				// ms, which is well inside the one-day default of 86,400,000 ms.
				long recordAge=refTime-loader.timestamp;
				
				// A maxAgeMillis of 0 or less turns the test off. A negative age, meaning a
				// timestamp later than now, counts as stale.
				if ((maxAgeMillis>0)
					&&(recordAge<0 || recordAge>maxAgeMillis)
				) {
					setStatus(PlaylistManagerStatus.STALE);
					return playlist;
				}
				playlist=loader.readPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				//hand the playlist over to AudioService
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
		
	/**
	 * Reads the persisted status, so it answers across service instances; UNKNOWN comes back until
	 * setStatus has run once. valueOf throws if the stored text is not a constant name, and
	 * setStatus only ever stores name() values.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus currentStatus=PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		
		if (
			preferences!=null
			&& preferences.contains(PREFERENCE_STATUS)
		) {
			currentStatus=
				PlaylistManagerStatus.valueOf(
				preferences.getString(PREFERENCE_STATUS, 
					PlaylistManagerStatus.UNKNOWN.name()
					)
				);
		}
		
		return currentStatus;
	}
		
	private static final String PREFERENCES_NAME=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager";
	private static final String PREFERENCE_STATUS="STATUS";
	/**
	 * The action and broadcast names start with this prefix; the EXTRA keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.";
	}
	
	/**
	 * Lets other code install a playlist without loading it from a file; later expand and save
	 * requests then work from it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	static final String ACTION_LOAD=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String BROADCAST_PLAYLIST_LOADED=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=
			"com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591483.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final long DEFAULT_MAX_AGE=
			24L*60L*60L*1000L;//one day, in milliseconds
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the saved preference rather than the status field, so they reflect the
	 * last status committed by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)==PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status=readStatus(context);
		return (
				(status==PlaylistManagerStatus.LOADING)
				|| (status==PlaylistManagerStatus.EXPANDING)	
				);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status=readStatus(context);
		return (
			(status==PlaylistManagerStatus.SAVING)
			|| (status==PlaylistManagerStatus.EXPANDING)
		);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// A local broadcast manager delivers the result intents only to receivers inside this
		// app's process.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist;
		
		String action;
		if (intent!=null) {
			action=intent.getAction();
		} else {
			return;
		}
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is one day; buildLoadIntent sends 0 instead.
			long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if (
				(filename==null)
				|| "".equals(filename)
			) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			// loadPlaylist sets the failure status itself, so the not-loaded branch below can
			// report why it got null.
			newPlaylist=loadPlaylist(filename, maxAgeMillis);
			// The cancel may have arrived during the load, because onStartCommand sets these flags
			// from the main thread. A cancelled load therefore reports CANCELLED_LOADING rather
			// than a not-loaded broadcast.
			if (cancelled
					|| ( (loader!=null && loader.isCancelled()))
					|| ( (expander!=null && expander.isCancelled() ) )
			) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			//send the broadcast telling whether the playlist
			//has been loaded
			Intent loadedIntent=null;
			
			if (newPlaylist!=null) {
				loadedIntent=new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only when the load succeeds, so a failed load keeps
				// the previous playlist.
				currentPlaylist=newPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else {
				loadedIntent=new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			
			return;
			
		} 
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			
			// Takes a snapshot of the static playlist, so the id used in error broadcasts stays
			// fixed even if currentPlaylist changes meanwhile.
			Playlist oldPlaylist=currentPlaylist;
			int filesResId=0;
			int titlesResId=0;
			int typesResId=0;
			int descriptionsResId=0;
			boolean saveAfterExpanding=false;
			String filename;
			String playlistId;
			
			// Expanding needs a playlist to start from; without one the request fails at once with
			// ERROR_EXPANDING.
			if (oldPlaylist!=null) {
				playlistId=oldPlaylist.id;
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			
			// Missing extras default to 0, which names no resource, so the sender must supply all
			// four array ids.
			filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename=intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then rejects it with
			// ERROR_SAVING after the expansion has been broadcast.
			saveAfterExpanding=(
					!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			);
			
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, oldPlaylist.id);
				newPlaylist=null;
				return;
			} else {
				if (oldPlaylist!=null) {
					
					Resources resources=getResources();
					if (resources!=null) {
						// The builder is seeded with the old playlist's id and name, and is stored
						// in the field so that onStartCommand and onDestroy can cancel it.
						expander=new Playlist.PlaylistBuilder(
								oldPlaylist.id, 
								oldPlaylist.name
								);
						
						newPlaylist=null;
						if (expander!=null) {
							// The four arrays are passed to expand together, in the order files,
							// titles, descriptions, types.
							String[] files=resources.getStringArray(filesResId);
							String[] titles=resources.getStringArray(titlesResId);
							String[] descriptions=resources.getStringArray(descriptionsResId);
							String[] types=resources.getStringArray(typesResId);
							newPlaylist=
								expander
								.expand(files, titles, descriptions, types)
								.build();
						}
						
					} else {
						newPlaylist=null;
					}
					
				} else {
					newPlaylist=null;
				}			
			}
			
			// A cancel that arrives while expand runs ends here with CANCELLED_EXPANDING, even if
			// a playlist was built.
			if (
				(expander!=null) 
				&& expander.isCancelled()
			) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			
			if (newPlaylist!=null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				// AudioService gets the new playlist before the broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(newPlaylist);
				//send a broadcast with the new playlist information
				if (newPlaylist!=null) {
					Intent expandedIntent=new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist=newPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// The save runs only after the expanded broadcast, so listeners see the expansion
				// even if the save fails.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				
			}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
			// no filename.
			setStatus(PlaylistManagerStatus.SAVING);
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			//cancellation is handled in onStartCommand
			return;
		}
		
	}
	
	//only shall be called from within the worker thread
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// Each bad input ends in ERROR_SAVING and an error broadcast carrying the filename as
		// given, which may be null or empty.
		if (
			(newPlaylist==null)
			|| (filename==null) 
			|| "".equals(filename)
		) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVING);
		// The loader field is reused to wrap the playlist for writing. onDestroy checks for the
		// SAVING status so that it does not mark this write as cancelled.
		loader= new Playlist.PlaylistLoader(newPlaylist);
		if (loader==null) {
			return;
		}
		
		try {
			loader.write(this, filename);
			// SAVED is set only after write returns without an IOException; any IOException falls
			// through to ERROR_SAVING below.
			setStatus(PlaylistManagerStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	private void setStatus(PlaylistManagerStatus status) {
		this.status=status;
		// The preference is written right after the field, so in-process and persisted readers
		// agree once this returns.
		saveStatusPreference(PREFERENCE_STATUS, status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent savedIntent=new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	//not intended for the main thread, this must be called from within
	//the worker thread
	private void saveStatusPreference(String key, PlaylistManagerStatus status) {
		SharedPreferences preferences=getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE
				);
		if (preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit returns only after the value is stored, so readStatus sees it as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent=new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before; every caller in this class calls setStatus before
		// this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onDestroy()
	{
		// On teardown a running load or expansion is marked cancelled, but a save in progress is
		// left alone.
		if ((status!=PlaylistManagerStatus.SAVING)
			&& (loader!=null)
			&& (loader.isStarted() || loader.isRunning())) {
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null
			&& ( expander.isRunning() || expander.isStarted() )
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expansion that onHandleIntent is still running.
		if (
				intent!=null
				&& ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled=true;
			if (loader!=null) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			// stopSelf ends the service, so onDestroy runs; the cancel intent is still passed to
			// super below and is ignored by onHandleIntent.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
		
}
