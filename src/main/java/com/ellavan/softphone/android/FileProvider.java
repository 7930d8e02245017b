package com.ellavan.softphone.android;

/**
 * Empty subclass of the support library FileProvider, so the manifest can
 * refer to a FileProvider class inside the application's own package.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
