/*
 * Plays a playlist of lesson videos full screen in landscape on a local ExoPlayer and, off
 * television, mirrors the same playlist to a Cast device. onCreate binds the views, fetches the
 * cast context, builds the players and then starts loadPlaylist, whose completion prepares the
 * local player and pushes the queue to Cast. The session listener hands playback between devices:
 * connecting pauses the local player and shows the cast controls, while ending or failing resumes
 * the local player. lessonList and videoList are the shared state that syncCastQueue reads, and it
 * can only push once both are filled and a cast session exists.
 */
package llc.chinesepod.android.activities

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.mediarouter.app.MediaRouteButton
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import llc.chinesepod.android.R
import llc.chinesepod.android.api.ChinesePodAPIController
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.utils.setGone
import llc.chinesepod.android.utils.setVisible

/**
 * Player, cast and playlist fields are filled by setupPlayers and loadPlaylist, which onCreate
 * calls in that order; onDestroy releases both players.
 */
class TVModeActivity : BaseActivity() {

	// ─── Debug ────────────────────────────────────────────────────────────────

	val logTag = "TVMODE"

	// ─── Views ────────────────────────────────────────────────────────────────

	private lateinit var videoView: PlayerView
	private lateinit var backButton: AppCompatImageButton
	private lateinit var mediaRouteButton: MediaRouteButton
	private lateinit var castControlView: PlayerControlView
	private lateinit var loadingBar: ProgressBar

	// ─── Providers ────────────────────────────────────────────────────────────

	private var castContext: CastContext? = null
	private var sessionManager: SessionManager? = null
	/**
	 * Set from the current session in setupPlayers or by connectApplication; while it is null,
	 * syncCastQueue returns without pushing anything.
	 */
	private var castSession: CastSession? = null
	private var castPlayer: CastPlayer? = null
	private var localPlayer: SimpleExoPlayer? = null

	// ─── Playlist ─────────────────────────────────────────────────────────────

	private val lessonList: ArrayList<LibraryLesson> = ArrayList()
	/**
	 * Holds only non-blank URLs in arrival order. lessonList takes a lesson only with its URL, so
	 * the two lists stay paired by index.
	 */
	private val videoList: ArrayList<String> = ArrayList()

	// Maximum number of lessons taken into the playlist
	private val playlistLimit = 15

	// ─── Listeners ────────────────────────────────────────────────────────────

	private val playerListener = object : Player.Listener {
		// Both players share this listener, so these logs come from local and cast playback alike.
		override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
			when (playbackState) {
				Player.STATE_IDLE -> Log.d(logTag, "STATE_IDLE")
				Player.STATE_BUFFERING -> Log.d(logTag, "STATE_BUFFERING")
				Player.STATE_READY -> Log.d(logTag, "STATE_READY")
				Player.STATE_ENDED -> Log.d(logTag, "STATE_ENDED")
			}
		}

		// Logs the local player's position even when the cast player raised the event.
		override fun onPositionDiscontinuity(reason: Int) {
			Log.d(logTag, "current tag : ${localPlayer?.currentPosition}")
		}

		// The remaining callbacks are deliberate no-ops.
		override fun onRepeatModeChanged(repeatMode: Int) {}
		override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
		override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
		override fun onPlayerError(error: PlaybackException) {}
		override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
		override fun onTracksChanged(tracks: Tracks) {}
		override fun onLoadingChanged(loading: Boolean) {}
	}

	/**
	 * Start and resume connect, start failure, end and resume failure disconnect, and suspending,
	 * starting and resuming do nothing.
	 */
	private val sessionManagerListener = object : SessionManagerListener<CastSession> {
		override fun onSessionStarted(session: CastSession, sessionId: String) =
			connectApplication(session)

		override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) =
			connectApplication(session)

		override fun onSessionSuspended(session: CastSession, error: Int) {}

		// Clears every item in the remote queue, then removes the cast player's current item; any
		// exception, including a null castPlayer, is logged and swallowed.
		override fun onSessionEnding(session: CastSession) {
			val client = session.remoteMediaClient
			if (client == null) {
				Log.d("180ccast", "ending remote client null")
			} else {
				Log.d("180ccast", "ending remote client is not null")
			}
			try {
				client?.queueRemoveItems(client.mediaQueue.itemIds, null)
				castPlayer!!.removeMediaItem(castPlayer!!.currentPeriodIndex)
			} catch (e: Exception) {
				e.message?.let { Log.d("180ccast", it) }
			}
		}

		override fun onSessionStartFailed(session: CastSession, error: Int) =
			disconnectApplication()

		override fun onSessionStarting(session: CastSession) {}

		override fun onSessionEnded(session: CastSession, error: Int) =
			disconnectApplication()

		override fun onSessionResuming(session: CastSession, sessionId: String) {}

		override fun onSessionResumeFailed(session: CastSession, error: Int) =
			disconnectApplication()

		private fun connectApplication(session: CastSession) {
			castSession = session
			Log.d(logTag, "onApplicationConnected")
			// This returns early if the playlist has not loaded yet. Completion of loadPlaylist
			// calls it again.
			syncCastQueue()
			// Pausing the local player keeps the device and the TV from playing at once.
			localPlayer?.setPlayWhenReady(false)
			castControlView.setPlayer(castPlayer)
			castControlView.setVisible()
		}

		private fun disconnectApplication() {
			Log.d(logTag, "onApplicationDisconnected")
			// Local playback resumes, and the cast controls are detached and hidden.
			localPlayer?.setPlayWhenReady(true)
			castControlView.setPlayer(null)
			castControlView.setGone()
		}
	}

	private val sessionAvailabilityListener = object : SessionAvailabilityListener {
		override fun onCastSessionAvailable() {
			Log.d(logTag, "onCastSessionAvailable")
		}

		override fun onCastSessionUnavailable() {
			Log.d(logTag, "onCastSessionUnavailable")
		}
	}

	/**
	 * Fires only on changes, which is why onResume also sets the button from the current state;
	 * bringToFront keeps the button above the video view.
	 */
	private val castStateListener = CastStateListener { state ->
		try {
			// 1: no cast devices available
			if (state == 1) {
				mediaRouteButton.setGone()
			} else {
				mediaRouteButton.setVisible()
				mediaRouteButton.bringToFront()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	// ─── Lifecycle ────────────────────────────────────────────────────────────

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tvmode)
		// 2 selects landscape in applyOrientation.
		applyOrientation(2)
		videoView = findViewById(R.id.video_view)
		backButton = findViewById(R.id.btn_back)
		castControlView = findViewById(R.id.cast_control_view)
		mediaRouteButton = findViewById(R.id.mrb)
		loadingBar = findViewById(R.id.loading)

		// If this throws, castContext stays null and setupPlayers creates no cast player or
		// session manager.
		try {
			castContext = app.getCastContext()
		} catch (e: Exception) {
			e.printStackTrace()
		}

		videoView.setOnClickListener {}

		// On television, no back button or cast UI is shown and setupCastButton is skipped;
		// setupPlayers also skips the cast player there.
		if (app.isTelevision) {
			backButton.setGone()
			mediaRouteButton.setGone()
			castControlView.setGone()
		} else {
			backButton.setOnClickListener { finish() }
			setupCastButton()
		}

		// setupPlayers must come first, because loadPlaylist's completion uses localPlayer and
		// castPlayer.
		setupPlayers()
		loadPlaylist()
	}

	override fun onPause() {
		super.onPause()
		if (!app.isTelevision) {
			try {
				// The same isGooglePlayServicesAvailable check guards the add in onResume, so adding
				// and removing the listener stay paired.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
					castContext?.removeCastStateListener(castStateListener)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
			// sessionManager is null when no cast player was set up, so this call is then skipped.
			sessionManager?.removeSessionManagerListener(sessionManagerListener, CastSession::class.java)
		}
	}

	override fun onResume() {
		super.onResume()
		try {
			if (!app.isTelevision) {
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
					castContext?.addCastStateListener(castStateListener)
				}
				// The button is hidden when the cast state is 1 and shown for any other state,
				// including a null context.
				if (castContext?.castState == 1) {
					mediaRouteButton.setGone()
				} else {
					mediaRouteButton.setVisible()
				}
				sessionManager?.addSessionManagerListener(sessionManagerListener, CastSession::class.java)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Both players are released and nulled; the cast player first loses its listeners.
		localPlayer?.release()
		localPlayer = null
		castPlayer?.removeListener(playerListener)
		castPlayer?.setSessionAvailabilityListener(null)
		castPlayer?.release()
		castPlayer = null
	}

	// ─── Setup ────────────────────────────────────────────────────────────────

	private fun setupCastButton() {
		try {
			val drawable = resources.getDrawable(R.drawable.ic_cast_icon)
			DrawableCompat.setTint(drawable, Color.WHITE)
			mediaRouteButton.setRemoteIndicatorDrawable(drawable)
			CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaRouteButton)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun setupPlayers() {
		DefaultBandwidthMeter.Builder(this).build()
		// dataSourceFactory holds a DefaultTrackSelector and renderersFactory holds a
		// DefaultLoadControl, and both go into the local player's builder.
		val dataSourceFactory = DefaultTrackSelector(this)
		val renderersFactory = DefaultLoadControl()

		localPlayer = SimpleExoPlayer.Builder(this).setTrackSelector(dataSourceFactory).setLoadControl(renderersFactory).build()
				.also { it.addListener(playerListener) }

		videoView.setPlayer(localPlayer)

		if (!app.isTelevision && castContext != null) {
			castPlayer = CastPlayer(castContext!!).also { it.addListener(playerListener) }
			castPlayer?.setSessionAvailabilityListener(sessionAvailabilityListener)
			sessionManager = castContext?.sessionManager
			sessionManager?.addSessionManagerListener(sessionManagerListener, CastSession::class.java)
			// Picks up a session that is already running, so syncCastQueue can push the queue
			// without waiting for a start or resume event.
			castSession = sessionManager?.currentCastSession
		}
	}

	private fun loadPlaylist() {
		// The search runs on the io scheduler, and the lessons it yields stay in order because
		// concatMap handles them one at a time.
		val cp = ChinesePodAPIController<Any>().cp

		// Ids are deduplicated before the limit is applied, so 20 results with 5 repeated ids give
		// 15 distinct lessons. Lessons without any URL are dropped afterwards, so the playlist can
		// end up shorter than 15 or even empty.
		cp.searchLessons("", 0, emptyList(), emptyList(), "video", emptyList())
				.flatMap { Observable.fromIterable(it.lessons ?: emptyList()) }
				.distinct { it.id }
				.take(playlistLimit.toLong())
				.concatMap { lesson ->
					// A lesson without a usable URL in its summary falls back to a detail lookup.
					// A missing URL there maps to an empty string, which the blank filter below
					// drops, and the lesson is then left out of lessonList too.
					(getPlayableUrl(lesson.sources)
							?.let { Observable.just(it) }
							?: cp.getLessonDetailRx(lesson.slug ?: "")
							.map { getPlayableUrl(it.sources) ?: "" }
							.onErrorReturnItem("").toObservable())
							.doOnNext { if (!it.isBlank()) lessonList.add(lesson) }
				}
				.filter { !it.isBlank() }
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{ videoList.add(it) },
						{
							// On error, only the spinner is hidden: nothing is prepared, and
							// whatever the lists already hold stays in them.
							it.printStackTrace()
							loadingBar.setGone()
						},
						{
							// On completion, the whole list becomes one source, local playback
							// starts, and the queue is pushed to Cast if a session is already
							// connected.
							val dynamicSource = buildMediaSource(videoList)
							loadingBar.setGone()
							preparePlayer(dynamicSource)
							syncCastQueue()
						}
				)
	}

	// ─── Media helpers ────────────────────────────────────────────────────────

	private fun buildMediaSource(uris: List<String>): ConcatenatingMediaSource {
		// Each URL gets its own media source over HTTP, in playlist order.
		val sources: List<MediaSource> = uris.map { Uri.parse(it) }
				.map { uri ->
					DefaultMediaSourceFactory(DefaultHttpDataSource.Factory())
							.createMediaSource(MediaItem.fromUri(uri.toString()))
				}
		// The true flag makes the concatenation atomic, so repeat and shuffle treat the whole
		// playlist as one item.
		return ConcatenatingMediaSource(true,
				*sources.toTypedArray())
	}

	private fun preparePlayer(mediaSource: ConcatenatingMediaSource) {
		localPlayer?.prepare(mediaSource)
		// 2 is REPEAT_MODE_ALL, which loops the playlist after the last video ends.
		localPlayer?.setRepeatMode(2)
		localPlayer?.setPlayWhenReady(true)
	}

	/**
	 * Syncs the local queue to the cast device.
	 * Requires lessonList and videoList to be non-empty and equal in size.
	 */
	fun syncCastQueue() {
		if (castSession == null) {
			Log.d(logTag, "1")
			return
		}
		if (lessonList.isEmpty() || videoList.isEmpty()) {
			Log.d(logTag, "2")
			return
		}
		// Both lists gain a lesson and its URL together, so they differ only while the playlist
		// is still loading.
		if (lessonList.size != videoList.size) {
			Log.d(logTag, "3")
			return
		}

		Log.d(logTag, "4")
		// With three lessons, this builds three items from videoList[0] to videoList[2].
		val mediaItems = lessonList.mapIndexed { index, _ ->
			MediaItem.fromUri(Uri.parse(videoList[index]))
		}.toTypedArray()

		// The true flag resets the cast position to the start of the new queue, replacing whatever
		// was queued before.
		castPlayer!!.setMediaItems(
				mediaItems.toList(),
				true)
	}

	/**
	 * Prefers the simplified HLS URL, falls back to MP4, and treats blank as missing. For example,
	 * hls "" with mp4 "x" gives "x", and both null gives null.
	 */
	private fun getPlayableUrl(sources: LessonDetail.Sources?): String? {
		val hls = sources?.hls?.simplified
		val mp4 = sources?.mp4?.simplified

		return when {
			hls != null && !hls.isBlank() -> hls
			mp4 != null && !mp4.isBlank() -> mp4
			else                          -> null
		}
	}

	// ─── Utils ────────────────────────────────────────────────────────────────

	private fun applyOrientation(orientation: Int) {
		// Any value other than 0, 1 or 2 leaves the requested orientation unchanged.
		when (orientation) {
			0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		}
	}
}
