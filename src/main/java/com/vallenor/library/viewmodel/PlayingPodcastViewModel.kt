package com.vallenor.library.viewmodel

import androidx.lifecycle.AndroidViewModel
import com.vallenor.library.LibApplication

/**
 * App-wide state of the podcast being played, shared by every list row that shows a play button.
 * The playing item and the player status are fed by the podcast audio service, which comes with
 * the podcasts feature.
 */
class PlayingPodcastViewModel(application: LibApplication) : AndroidViewModel(application)
