package com.fennevel

import androidx.media3.session.MediaSessionService

/**
 * The media session service that PlaybackController's MediaBrowser and MediaController connect to
 * (through a SessionToken naming this class); its session plays the queue of synthesized lines.
 */
class PlaybackService : MediaSessionService()
