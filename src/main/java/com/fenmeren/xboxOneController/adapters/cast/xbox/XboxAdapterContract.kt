/*
 * Names the console adapter type; adds nothing to AdapterBase.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox

import com.fenmeren.xboxOneController.connection.adapter.AdapterBase

interface XboxAdapterContract : AdapterBase
