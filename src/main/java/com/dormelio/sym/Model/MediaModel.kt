package com.dormelio.sym.Model

class MediaModel {
    // 0 is a media row, 1 an ad row
    var itemType = 0
    var isVideo = false
    var imagePath: String? = null
    var videoPath: String? = null
    // Never null; empty means the download is named by the time instead.
    var mediaId: String? = ""
}
