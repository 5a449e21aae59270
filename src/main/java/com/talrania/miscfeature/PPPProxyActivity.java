package com.talrania.miscfeature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.talrania.miscfeature.utils.GDevFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Activity without any display that asks the camera or the gallery for media, as the extra "type"
 * says ("camera", "album" or "video"), and hands the plugin the path of a local copy, or null when
 * nothing came back. A video is copied to the extra "path"; pictures go to the cache dir.
 */
public class PPPProxyActivity extends Activity
{
	private static final String TAG = "PPPProxyActivity";
	private static final int RC_MEDIA = 1;

	private String mType;
	// Where the camera writes the photo.
	private Uri mPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mType = getIntent().getStringExtra("type");

		// Recreated while the camera or gallery was open: the result is still on its way.
		if (savedInstanceState != null)
		{
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
			return;
		}

		Intent intent;
		if ("camera".equals(mType))
		{
			mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		}
		else if ("video".equals(mType))
		{
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		}
		else
		{
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		try
		{
			startActivityForResult(intent, RC_MEDIA);
		}
		catch (ActivityNotFoundException e)
		{
			Log.i(TAG, "No app answers " + intent.getAction());
			onActivityResult(RC_MEDIA, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", mPhotoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri source = "camera".equals(mType) ? mPhotoUri : (data == null ? null : data.getData());
		String path = null;
		if (resultCode == RESULT_OK && source != null)
		{
			File dest = "video".equals(mType)
					? new File(getIntent().getStringExtra("path"))
					: new File(getCacheDir(), UUID.randomUUID().toString() + ".jpg");
			try
			{
				GDevFileSystem.copyStream(getContentResolver().openInputStream(source), dest);
				path = dest.getAbsolutePath();
			}
			catch (IOException e)
			{
				Log.i(TAG, "Failed to copy " + source + ": " + e.getMessage());
			}
		}
		// The photo lives on only as the copy.
		if (mPhotoUri != null)
		{
			getContentResolver().delete(mPhotoUri, null, null);
		}

		if ("camera".equals(mType))
		{
			PPPMiscPlugin.instance().cameraPhotoTaken(path);
		}
		else if ("video".equals(mType))
		{
			PPPMiscPlugin.instance().videoTaken(path);
		}
		else
		{
			PPPMiscPlugin.instance().photoAlbumItemChosen(path);
		}
		finish();
	}
}
