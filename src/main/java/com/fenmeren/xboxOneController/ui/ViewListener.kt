package com.fenmeren.xboxOneController.ui

/**
 * Launches an adapter's own views; no adapter here has any.
 */
interface ViewListener
