package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the engine SDK's helpers over real paths, as UZModule.makeRealPath gives them.
 */
public class UZUtility {

	public static InputStream guessInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	public static Bitmap getLocalImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
