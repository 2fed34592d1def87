/*
 * An empty subclass, so it works exactly as FileProvider does.
 */
package com.quadavia;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
