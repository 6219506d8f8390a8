package com.fenmeren.xboxOneController.adapters.cast.xbox.nano

/**
 * The console's answer to the nano channel request, as XboxControlsView.setup takes it: the
 * connection id, the frame counter to start from and the sequence id.
 */
class ControlLayout(val connectionId: Int, val frameCounter: Long, val sequenceId: Int)
