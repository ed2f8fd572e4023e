package llc.chinesepod.android.activities

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.a4_2
import com.google.android.exoplayer2.c3_2
import com.google.android.exoplayer2.d3_2
import com.google.android.exoplayer2.f4
import com.google.android.exoplayer2.s3_2
import com.google.android.exoplayer2.source.j_2
import com.google.android.exoplayer2.source.p_2
import com.google.android.exoplayer2.t1_2
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import cast.session.b_2
import cast.session.r_2
import llc.chinesepod.android.R
import llc.chinesepod.android.api.ChinesePodAPIController
import llc.chinesepod.android.models.chinesepod.lessons.LessonDetail
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.utils.setGone
import llc.chinesepod.android.utils.setVisible
import q4.m_2
import y2.s_2
import y2.y_2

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

	private var mediaRouter: b_2? = null
	private var sessionManager: r_2? = null
	private var castSession: g5.e_2? = null
	private var castPlayer: s_2? = null
	private var localPlayer: s3_2? = null

	// ─── Playlist ─────────────────────────────────────────────────────────────

	private val lessonList: ArrayList<LibraryLesson> = ArrayList()
	/**
	 * Holds only non-blank URLs in arrival order, so it can be shorter than lessonList.
	 */
	private val videoList: ArrayList<String> = ArrayList()

	// Maximum number of lessons taken into the playlist
	private val playlistLimit = 15

	// ─── Listeners ────────────────────────────────────────────────────────────

	private val playerListener = object : d3_2.d_2 {
		override fun W(playWhenReady: Boolean, playbackState: Int) {
			when (playbackState) {
				1 -> Log.d(logTag, "STATE_IDLE")
				2 -> Log.d(logTag, "STATE_BUFFERING")
				3 -> Log.d(logTag, "STATE_READY")
				4 -> Log.d(logTag, "STATE_ENDED")
			}
		}

		override fun C(reason: Int) {
			Log.d(logTag, "current tag : ${localPlayer?.c0()}")
		}

		override fun o(repeatMode: Int) {}
		override fun Q(shuffleModeEnabled: Boolean) {}
		override fun u(playbackParameters: c3_2) {}
		override fun G(error: PlaybackException) {}
		override fun K(timeline: a4_2, reason: Int) {}
		override fun E(tracks: f4) {}
		override fun B(loading: Boolean) {}
	}

	private val sessionManagerListener = object : g5.s_2<g5.e_2> {
		override fun i(session: g5.e_2, sessionId: String) =
			connectApplication(session)

		override fun a(session: g5.e_2, wasSuspended: Boolean) =
			connectApplication(session)

		override fun b(session: g5.e_2, error: Int) {}

		override fun k(session: g5.e_2) {
			val client = session.p()
			if (client == null) {
				Log.d("180ccast", "ending remote client null")
			} else {
				Log.d("180ccast", "ending remote client is not null")
			}
			try {
				client?.C(client.h().a(), null)
				// Any exception here, including castPlayer being null, is only logged.
				castPlayer!!.k0(castPlayer!!.n())
			} catch (e: Exception) {
				e.message?.let { Log.d("180ccast", it) }
			}
		}

		override fun g(session: g5.e_2, error: Int) =
			disconnectApplication()

		override fun m(session: g5.e_2) {}

		override fun o(session: g5.e_2, error: Int) =
			disconnectApplication()

		override fun h(session: g5.e_2, sessionId: String) {}

		override fun n(session: g5.e_2, error: Int) =
			disconnectApplication()

		private fun connectApplication(session: g5.e_2) {
			castSession = session
			Log.d(logTag, "onApplicationConnected")
			// This returns early if the playlist has not loaded yet. Completion of loadPlaylist
			// does not call it again.
			syncCastQueue()
			localPlayer?.D(false)
			castControlView.setPlayer(castPlayer)
			castControlView.setVisible()
		}

		private fun disconnectApplication() {
			Log.d(logTag, "onApplicationDisconnected")
			localPlayer?.D(true)
			castControlView.setPlayer(null)
			castControlView.setGone()
		}
	}

	private val sessionAvailabilityListener = object : y_2 {
		override fun a() {
			Log.d(logTag, "onCastSessionAvailable")
		}

		override fun e() {
			Log.d(logTag, "onCastSessionUnavailable")
		}
	}

	private val castStateListener = g5.f_2 { state ->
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

		try {
			mediaRouter = DatabaseProvider.getCastContext()
		} catch (e: Exception) {
			e.printStackTrace()
		}

		videoView.setOnClickListener {}

		// On TV devices the cast UI is hidden, and setupPlayers builds no cast player or session
		// manager, so those fields stay null.
		if (DatabaseProvider.isTvDevice()) {
			backButton.setGone()
			mediaRouteButton.setGone()
			castControlView.setGone()
		} else {
			backButton.setOnClickListener { finish() }
			setupCastButton()
		}

		setupPlayers()
		loadPlaylist()
	}

	override fun onPause() {
		super.onPause()
		if (!DatabaseProvider.isTvDevice()) {
			try {
				// The same g() check guards the add in onResume, so adding and removing the
				// listener stay paired.
				if (l5.e_2.m().g(this) == 0) {
					mediaRouter?.h(castStateListener)
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
			// The session listener is removed here and added again in onResume, so callbacks only
			// arrive while the activity is in the foreground.
			sessionManager?.e(sessionManagerListener, g5.e_2::class.java)
		}
	}

	override fun onResume() {
		super.onResume()
		try {
			if (!DatabaseProvider.isTvDevice()) {
				if (l5.e_2.m().g(this) == 0) {
					mediaRouter?.a(castStateListener)
				}
				// This applies the castStateListener rule at resume: state 1 hides the button.
				if (mediaRouter?.c() == 1) {
					mediaRouteButton.setGone()
				} else {
					mediaRouteButton.setVisible()
				}
				sessionManager?.a(sessionManagerListener, g5.e_2::class.java)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Both players are released and nulled. The cast player's listeners are detached before
		// its release.
		localPlayer?.release()
		localPlayer = null
		castPlayer?.r(playerListener)
		castPlayer?.E1(null)
		castPlayer?.release()
		castPlayer = null
	}

	// ─── Setup ────────────────────────────────────────────────────────────────

	private fun setupCastButton() {
		try {
			val drawable = resources.getDrawable(R.drawable.ic_cast_icon)
			androidx.core.graphics.drawable.a_2.n(drawable, Color.WHITE)
			mediaRouteButton.setRemoteIndicatorDrawable(drawable)
			g5.a_2.a(applicationContext, mediaRouteButton)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun setupPlayers() {
		s4.q_2.b_2(this).a()
		val dataSourceFactory = m_2(this)
		val renderersFactory = com.google.android.exoplayer2.k_2()

		localPlayer = s3_2.a_2(this).d(dataSourceFactory).c(renderersFactory).a()
				.also { it.G(playerListener) }

		videoView.setPlayer(localPlayer)

		if (!DatabaseProvider.isTvDevice() && mediaRouter != null) {
			castPlayer = s_2(mediaRouter!!).also { it.G(playerListener) }
			castPlayer?.E1(sessionAvailabilityListener)
			sessionManager = mediaRouter?.e()
			sessionManager?.a(sessionManagerListener, g5.e_2::class.java)
			castSession = sessionManager?.c()
		}
	}

	private fun loadPlaylist() {
		val cp = ChinesePodAPIController().cp

		cp.searchLessons("", 0, emptyList(), emptyList(), "video", emptyList())
				.p { t8.f_2.t(it.lessons ?: emptyList()) }
				.g { it.id }
				.J(playlistLimit.toLong())
				.c { lesson ->
					lessonList.add(lesson)
					// A lesson without a usable URL in its summary falls back to a detail lookup.
					// A missing URL there maps to an empty string, which the blank filter below
					// drops.
					getPlayableUrl(lesson.sources)
							?.let { t8.f_2.v(it) }
							?: cp.getLessonDetailRx(lesson.slug ?: "")
							.w { getPlayableUrl(it.sources) ?: "" }
							.B("")
				}
				.o { !it.isBlank() }
				.I(g9.a_2.a())
				.y(v8.a_2.a())
				.F(
						{ videoList.add(it) },
						{
							// On error the player is never prepared, so URLs gathered before the
							// failure are not played.
							it.printStackTrace()
							loadingBar.setGone()
						},
						{
							// The media source is built once, on completion, so playback waits
							// until every lesson lookup has finished.
							val dynamicSource = buildMediaSource(videoList)
							loadingBar.setGone()
							preparePlayer(dynamicSource)
						}
				)
	}

	// ─── Media helpers ────────────────────────────────────────────────────────

	private fun buildMediaSource(uris: List<String>): com.google.android.exoplayer2.source.d_2 {
		val sources: List<p_2> = uris.map { Uri.parse(it) }
				.map { uri ->
					j_2(com.google.android.exoplayer2.upstream.e_2.b_2())
							.c(t1_2.f(uri.toString()))
				}
		return com.google.android.exoplayer2.source.d_2(true,
				*sources.toTypedArray())
	}

	private fun preparePlayer(mediaSource: com.google.android.exoplayer2.source.d_2) {
		localPlayer?.w0(mediaSource)
		localPlayer?.q(2)
		localPlayer?.D(true)
	}

	/**
	 * Syncs the local queue to the cast device.
	 * Requires lessonList and videoList to be non-empty and equal in size.
	 */
	fun syncCastQueue() {
		// The logged numbers mark which guard returned: 1 no session, 2 empty lists, 3 size
		// mismatch, 4 queue sent.
		if (castSession == null) {
			Log.d(logTag, "1")
			return
		}
		if (lessonList.isEmpty() || videoList.isEmpty()) {
			Log.d(logTag, "2")
			return
		}
		// lessonList gains each lesson before its URL is resolved, and blank URLs never reach
		// videoList, so one lesson without a playable source leaves the lists unequal and no queue
		// is sent.
		if (lessonList.size != videoList.size) {
			Log.d(logTag, "3")
			return
		}

		Log.d(logTag, "4")
		// Items are paired with lessons by index only, and the size check above keeps that index
		// in range.
		val mediaItems = lessonList.mapIndexed { index, _ ->
			t1_2.e(Uri.parse(videoList[index]))
		}.toTypedArray()

		castPlayer!!.u(
				mediaItems.toList(),
				true)
	}

	/**
	 * HLS is preferred over MP4, and a blank value counts as missing. For example, a blank hls
	 * with a set mp4 gives the mp4 URL. Null sources give null.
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
		when (orientation) {
			0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		}
	}
}
