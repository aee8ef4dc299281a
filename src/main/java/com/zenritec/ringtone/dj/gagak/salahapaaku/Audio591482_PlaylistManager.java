/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistManagerStatus both in the volatile field and in a private SharedPreferences file, so the
 * static is… helpers can read it from other components. A successful load or expansion is kept in
 * the static loadedPlaylist, which later EXPAND and SAVE requests work on, so an expansion needs
 * an earlier load. Results go out as local broadcasts, and AudioService is told before the
 * matching broadcast.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves the playlist in the background, keeps the
 * current playlist and reports the results through local broadcasts.
 */
public class Audio591482_PlaylistManager extends IntentService
	{
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name. It is volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker.
	 */
	private volatile PlaylistManagerStatus status =
		PlaylistManagerStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND still queued on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander hold the current job so that onStartCommand and onDestroy, on the main
	 * thread, can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist loadedPlaylist; 

	public Audio591482_PlaylistManager()
		{
		super(Audio591482_PlaylistManager.class.getSimpleName());
		}

	/** Gets the playlist Intent filter action prefix string.
	 */
	public static String getActionPrefix()
		{
		// The trailing dot lets the action constants append their suffix; cutting it off gives the
		// SharedPreferences file name.
		return "com.zenritec.ringtone.dj.gagak.salahapaaku.Audio591482.PlaylistManager.";
		}

	/**
	 * Builds an explicit LOAD intent for this service.
	 */
	static Intent createLoadIntent(Context context,String filename)
		{
		Intent intent=
			new Intent(PlaylistManager_ACTION_LOAD,
					   null,context,Audio591482_PlaylistManager.class);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME,filename);
		/* A max age of 0 turns the age check off. */
		intent.putExtra(PlaylistManager_EXTRA_MAX_AGE,0L);
		return intent;}

	/**
	 * Reads the same file putStatusPref writes and gives UNKNOWN when no status is stored. A
	 * stored name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
		{
		PlaylistManagerStatus status=PlaylistManagerStatus.UNKNOWN;

		SharedPreferences sharedPrefs=
			context.getSharedPreferences(
				getActionPrefix().substring(0,getActionPrefix().length()-1),Context.MODE_PRIVATE);
		if (null!=sharedPrefs)
			{
			if (sharedPrefs.contains(PlaylistManager_PREF_STATUS))
				{
				status=
					PlaylistManagerStatus.valueOf(
						sharedPrefs.getString(PlaylistManager_PREF_STATUS,status.name()));
				}
			}
		return status;}

	static void setLoadedPlaylist(Playlist playlist)
		{
		Audio591482_PlaylistManager.loadedPlaylist=playlist;
		}

	/** Loads the playlist. */
	private Playlist loadPlaylist(String filename,long maxAge)
		{
		Playlist thePlaylist=null;
		loader=new Playlist.PlaylistLoader();
		if (null!=loader)
			{
			try {
				// The time is taken before open, so age is measured from the request. With the
				// one-day default of 86,400,000 ms, a file stamped two hours earlier has age
				// 7,200,000 and is FRESH; a future stamp gives a negative age and is STALE unless
				// maxAge is 0 or less.
				long now=System.currentTimeMillis();
				loader.open(this,filename);
				// A cancelled loader that has not failed sets no status here; onHandleIntent then
				// reports the cancellation.
				if (!loader.isCancelled()&&
					!loader.isFailed())
					{
					long age=now-loader.timestamp;
					if (maxAge<=0||((age>=0)&&(age<=maxAge)))
						{
						thePlaylist=loader.readPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(thePlaylist);
						}
					else
						{
						setStatus(PlaylistManagerStatus.STALE);
						}}
				else if (loader.isFailed())
					{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}}
			catch (FileNotFoundException e)
				{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
				}
			catch (IOException e)
				{
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				e.printStackTrace();
				}}
		return thePlaylist;}

	/**
	 * This and the next two helpers read the persisted status, so they work when the service is
	 * not running but show only the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistManagerStatus s;
		return ((PlaylistManagerStatus.LOADING==(s=readStatus(context)))||
				(PlaylistManagerStatus.EXPANDING==s));
		}

	static boolean isExpanding(ContextWrapper context)
		{
		return (PlaylistManagerStatus.EXPANDING==readStatus(context));
		}

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistManagerStatus s;
		return ((PlaylistManagerStatus.SAVING==(s=readStatus(context)))||
				(PlaylistManagerStatus.EXPANDING==s));
		}

	private void setStatus(PlaylistManagerStatus s)
		{
		status=(s);
		putStatusPref(PlaylistManager_PREF_STATUS,(status));
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
		}

	/**
	 * During SAVING, loader holds the writer made in savePlaylist, so it is left alone; an
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
		{
		/* The loader is not cancelled while saving. */
		if (PlaylistManagerStatus.SAVING!=status)
			{
			if ((null!=loader)&&
				(loader.isStarted()||loader.isRunning()))
				{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		if ((null!=expander)&&
			(expander.isStarted()||expander.isRunning()))
			{
			expander.cancel();
			}
		super.onDestroy();
		}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job already
	 * running. The intent is still passed on and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
		{
		if (null!=intent)
			{
			String action = intent.getAction();
			if (PlaylistManager_ACTION_CANCEL.equals(action))
				{
				cancelled = true;
				if (null!=loader)
					{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (null!=expander)
					{
					expander.cancel();
					}
				stopSelf();
				}
			}
		return super.onStartCommand(intent,flags,startId);}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without writing. Otherwise
	 * the playlist is wrapped in a PlaylistLoader and written, and then PLAYLIST_SAVED or ERROR is
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
		{
		if ((null==playlist)||
			(null==filename)||
			("".equals(filename)))
			{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename,null);}
		else
			{
			setStatus(PlaylistManagerStatus.SAVING);
			loader=(new Playlist.PlaylistLoader(playlist));
			if (null!=loader)
				{
				try {
					loader.write(this,filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
					}
				catch (IOException e)
					{
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename,null);
					e.printStackTrace();
					}}}}

	private void putStatusPref(String key,PlaylistManagerStatus s)
		{
		SharedPreferences p=
			getSharedPreferences(
				getActionPrefix().substring(0,getActionPrefix().length()-1),Context.MODE_PRIVATE);
		if (null!=p)
			{
			SharedPreferences.Editor editor = p.edit();
			if (null!=editor)
				{
				editor.putString(key,(s).name());
				// commit writes synchronously, so a readStatus that comes right after sees the new
				// value.
				editor.commit();
				}
			}
		}

	/**
	 * The status in the intent is read when it is sent, so setStatus must come first, as every
	 * caller does.
	 */
	private void broadcastError(String filename,String playlistId)
		{
		final Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_EXTRA_STATUS,status.name());
		if (null!=filename)
			{
			intent.putExtra(PlaylistManager_EXTRA_FILENAME,filename);
			}
		if (null!=playlistId)
			{
			intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,playlistId);
			}
		broadcastManager.sendBroadcast(intent);
		}

	private void broadcastPlaylistSaved(String filename)
		{
		final Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (null!=intent)
			{
			String action=intent.getAction();
			String filename;
			String playlistId;
			// LOAD: LOADING is recorded first, and an empty or missing filename fails before any
			// file access.
			if (PlaylistManager_ACTION_LOAD.equals(action))
				{
				setStatus(PlaylistManagerStatus.LOADING);
				filename=intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// When the extra is absent the age limit is one day; createLoadIntent passes 0,
				// which turns the limit off.
				long maxAge=intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE,DEFAULT_MAX_PLAYLIST_AGE);
				if ((null==filename)||
					("".equals(filename)))
					{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename,null);
					}
				else
					{
					Playlist playlist=loadPlaylist(filename,maxAge);
					// loadPlaylist gives null for STALE, NOT_FOUND and ERROR_LOADING. Unless
					// cancelled, those reach broadcastPlaylistLoaded and are sent as
					// PLAYLIST_NOT_LOADED with that status.
					if ((cancelled||((null!=loader)&&loader.isCancelled())||
						((null!=expander)&&(expander.isCancelled()))))
						{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename,null);}
					else
						{
						broadcastPlaylistLoaded(playlist,filename);
						}}}
			else
				{
				if (PlaylistManager_ACTION_EXPAND.equals(action))
					{
					setStatus(PlaylistManagerStatus.EXPANDING);
					// Expansion builds on the last loaded or expanded playlist; with none, the
					// else branch reports ERROR_EXPANDING without a playlist id.
					Playlist current=Audio591482_PlaylistManager.loadedPlaylist;
					if (null!=current)
						{
						playlistId=current.id;//id
						int filesResId=
							intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID,0);
						int titlesResId=
							intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID,0);
						int descriptionsResId=
							intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID,0);
						int trackTypesResId=
							intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID,0);
						filename=intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
						// A null filename passes the empty-string test, so saving can still run;
						// savePlaylist then reports ERROR_SAVING.
						boolean saveWhenDone=
							(!"".equals(filename))&&
							intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING,false);
						Playlist expansionPlaylist=null;
						if (cancelled)
							{
							setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
							broadcastError(null,current.id);
							return;
							}
						else
							{
							if (null!=current)
								{
								Resources r=getResources();
								if (null!=r)
									{
									expander=
										new Playlist.PlaylistBuilder(
											current.id,//id
											current.name);//name
									if (null!=expander)
										{
										String[] files=
											r.getStringArray(filesResId);
										String[] titles=
											r.getStringArray(titlesResId);
										String[] descriptions=
											r.getStringArray(descriptionsResId);
										String[] trackTypes=
											r.getStringArray(trackTypesResId);
										// The four arrays go to expand in this order, and build
										// turns the result into the new playlist.
										expansionPlaylist=expander.expand(files,titles,descriptions,trackTypes).build();
										}}}}
						// A cancel that arrives during expand is reported as CANCELLED_EXPANDING,
						// and the partial result is dropped.
						if ((null!=expander)&&expander.isCancelled())
							{
							setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistId);}
						else
							{
							if (null!=expansionPlaylist)
								{
								setStatus(PlaylistManagerStatus.EXPANDED);
								// AudioService is told first; the broadcast then stores the result
								// as loadedPlaylist, and only after that is the same playlist
								// saved if asked.
								AudioService.onPlaylistExpanded(expansionPlaylist);
								if (null!=expansionPlaylist)
									{
									broadcastPlaylistExpanded(expansionPlaylist);}
								if (saveWhenDone)
									{
									savePlaylist(expansionPlaylist,filename);}}
							else
								{
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);}}}
					else
						{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null,null);
						}}
				else
					{
					if (PlaylistManager_ACTION_SAVE.equals(action))
						{
						// SAVE writes whatever loadedPlaylist holds; if nothing is loaded,
						// savePlaylist reports ERROR_SAVING.
						setStatus(PlaylistManagerStatus.SAVING);
						savePlaylist(Audio591482_PlaylistManager.loadedPlaylist,intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));}
					else
						{
						if (PlaylistManager_ACTION_CANCEL.equals(action))
							{
							/* Cancelling is handled in onStartCommand. */
							}}}}}}

	static Playlist getLoadedPlaylist()
		{return Audio591482_PlaylistManager.loadedPlaylist;}

	/**
	 * The expanded playlist replaces loadedPlaylist before sending, so receivers that call
	 * getLoadedPlaylist get it.
	 */
	private void broadcastPlaylistExpanded(Playlist expansionPlaylist)
		{
		if (null!=expansionPlaylist)
			{
			final Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio591482_PlaylistManager.setLoadedPlaylist(expansionPlaylist);
			intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,
							expansionPlaylist.id);
			broadcastManager.sendBroadcast(intent);
			}}

	/**
	 * Stores a non-null playlist before broadcasting it; a null one is reported with the current
	 * status and filename.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,String filename)
		{
		if (null!=playlist)
			{
			final Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist=playlist;
			intent.putExtra(PlaylistManager_EXTRA_FILENAME,filename);
			intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID,
							playlist.id);
			broadcastManager.sendBroadcast(intent);
			}
		else
			{
			final Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PlaylistManager_EXTRA_STATUS,status.name());
			intent.putExtra(PlaylistManager_EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(intent);
			}}

	/**
	 * Action strings are built from getActionPrefix, so they share its package-based prefix.
	 */
	private static final String PlaylistManager_ACTION_LOAD=
		getActionPrefix()+"action.LOAD";
	private static final String PlaylistManager_ACTION_EXPAND=
		getActionPrefix()+"action.EXPAND";
	private static final String PlaylistManager_ACTION_SAVE=
		getActionPrefix()+"action.SAVE";
	private static final String PlaylistManager_ACTION_CANCEL=
		getActionPrefix()+"action.CANCEL";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED=
		getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_BROADCAST_ERROR=
		getActionPrefix()+"broadcast.ERROR";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED=
		getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED=
		getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED=
		getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistManager_EXTRA_STATUS=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.STATUS";
	private static final String PlaylistManager_EXTRA_PLAYLIST_ID=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PlaylistManager_EXTRA_FILENAME=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManager_EXTRA_MAX_AGE=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManager_EXTRA_FILES_RES_ID=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManager_EXTRA_TITLES_RES_ID=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Key of the status entry in the prefs file named by the action prefix.
	 */
	private static final String PlaylistManager_PREF_STATUS="STATUS";
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE=
		AlarmManager.INTERVAL_DAY;
	private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING=
		"com.zenritec.ringtone.dj.gagak.salahapaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
