/*
 * Groups resource ids by kind: one layout, the seven view ids the controls are looked up by, and
 * the four play, pause and volume icons that the tests compare against button drawables.
 */
package s4

import app.R

// Holders of the app.R resource ids that PlayerControlView uses.

object Layout {
    val playerControlView = R.layout.hdp_player_control_view
}

object Id {
    val playPause = R.id.hdp_play_pause
    val mute = R.id.hdp_mute
    val rewind = R.id.hdp_rewind
    val fastForward = R.id.hdp_fast_forward
    val timeBar = R.id.hdp_time_bar
    val duration = R.id.hdp_duration
    val position = R.id.hdp_position
}

object Drawable {
    val play = R.drawable.hdp_play
    val pause = R.drawable.hdp_pause
    val volumeOn = R.drawable.hdp_volume_on
    val volumeOff = R.drawable.hdp_volume_off
}
