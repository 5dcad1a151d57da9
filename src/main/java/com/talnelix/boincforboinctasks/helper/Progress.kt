/*
 * Holds an optional ProgressBar reference, null until it is assigned.
 */
package com.talnelix.boincforboinctasks.helper

import android.widget.ProgressBar

class Progress {
    var progressBar: ProgressBar? = null
}
