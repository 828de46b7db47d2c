/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.selteto.common.util.log;

import androidx.core.content.FileProvider;

public class SDKLogFileProvider extends FileProvider {
}
