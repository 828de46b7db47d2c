package com.selteto.share.provider

import androidx.core.content.FileProvider

/**
 * 分享模块的 FileProvider，通过 content:// 向外部应用提供本地文件访问。
 */
class ShareFileProvider : FileProvider()
