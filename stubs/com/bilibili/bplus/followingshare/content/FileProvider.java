/*
 * Stand-in for the FileProvider of the Bilibili following-share SDK, a vendor library that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.bilibili.bplus.followingshare.content;

/**
 * The SDK's own provider class, so its authority (${applicationId}.share-to-follow-file-provider)
 * can be declared apart from the app's other FileProviders.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
