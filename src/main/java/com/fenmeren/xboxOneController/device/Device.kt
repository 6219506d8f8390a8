/*
 * Holds a mutable name and IP string that DefaultDevice extends.
 */
package com.fenmeren.xboxOneController.device

open class Device(var name: String, var ip: String)
