package com.dormelio.sym.utils

object Const {
    // Set by the auto-download switch; ClipboardListener acts only while it is on.
    var IS_AUTO_DOWNLOAD = false
}
