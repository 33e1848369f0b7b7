package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks one receipt's image parts and capture metadata for a page; get returns the shared
 * instance for that page.
 */
public class LPQueuedReceipt
{

	public enum UploadStep
	{MULTIPART_START, RECEIPT_URL_START}

	private static final String TAG = "queued_receipt_store";

	private static LPQueuedReceipt sInstance;

	private final ArrayList<String> mFileNames = new ArrayList<String>();
	private double mAmount;
	private long mCapturedAt;
	private int mNumParts;
	private float mPosAccuracy;
	private int mPosLag;
	private float mPosLatitude;
	private float mPosLongitude;
	private final SharedPreferences mPrefs;
	private final String mPageId;
	private final Context mContext;
	private int mReceiptId;
	private UploadStep mUploadStep;
	private String mUploadImageUrl;

	/**
	 * Create an instance of the LPQueuedReceipt class. This class persists data also across activity and process lifetimes. Don't create, or at
	 * least keep references to, multiple instances of this class, as you'll get nasty data interference!
	 */
	public LPQueuedReceipt(Context context, String pageId)
	{
		// We always use the application context, as the instance is kept in a static field and
		// an activity context would leak.
		mContext = context.getApplicationContext();
		mPageId = pageId;
		// Uses the caller's context rather than mContext; the preferences are process-wide either
		// way.
		mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		mNumParts = mPrefs.getInt("numparts", 0);
		// With no stored value the capture time defaults to now.
		mCapturedAt = mPrefs.getLong("captured_time", System.currentTimeMillis());
		mPosLatitude = mPrefs.getFloat("pos_lat", 0);
		mPosLongitude = mPrefs.getFloat("pos_lon", 0);
		mPosAccuracy = mPrefs.getFloat("pos_accuracy", 0);
		mPosLag = mPrefs.getInt("pos_lag", 0);
		// Rebuilds the part list from numbered files; a missing file is logged but its path is
		// still added, so the count stays equal to numparts.
		for (int i = 0; i < mNumParts; i++)
		{
			File file = mContext.getFileStreamPath(TAG + i + ".jpg");
			if (!file.exists())
			{
				Utils.Log.e(getClass().getName(), "Expected imagefile not found: " + file.getAbsolutePath());
			}
			mFileNames.add(file.getAbsolutePath());
		}
	}

	/**
	 * Get the queued receipt singleton instance.
	 */
	synchronized public static LPQueuedReceipt get(Context context, String pageId)
	{
		// A call with another pageId gets an instance for that page; a null pageId gets the current
		// instance.
		if (sInstance == null || (pageId != null && !pageId.equals(sInstance.mPageId)))
		{
			sInstance = new LPQueuedReceipt(context, pageId);
		}

		return sInstance;
	}

	private static void writeToFile(byte[] data, File file) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			fos.write(data);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Stores the part count, capture time and location that the constructor reads back.
	 */
	private void savePrefs()
	{
		mPrefs.edit().putInt("numparts", mNumParts).putLong("captured_time", mCapturedAt).putFloat("pos_lat", mPosLatitude)
				.putFloat("pos_lon", mPosLongitude).putFloat("pos_accuracy", mPosAccuracy).putInt("pos_lag", mPosLag).commit();
	}

	/**
	 * Synchronizes on the file list. Please use the 'get' method to get the singleton instance of this object. Use the file returned by this method,
	 * do not access the file manually through createFile / getFileStreamPath etc methods: this could throw off the file
	 * numbering / track of the internal list of files.
	 */
	public File addPicture(File file)
	{
		// synchronize access to the file list
		synchronized (mFileNames)
		{
			mFileNames.add(file.getAbsolutePath());
			// Only the first part records the capture time, so every part shares one timestamp.
			if (mNumParts == 0)
			{
				// The first part sets the capture time
				mCapturedAt = System.currentTimeMillis();
			}
			mNumParts++;
			savePrefs();
		}

		return file;
	}

	public File addPicture(byte[] jpgData) throws IOException
	{
		// The index is read outside the lock, so two concurrent calls could write the same file
		// name.
		File file = getFile(mNumParts);
		writeToFile(jpgData, file);
		return addPicture(file);
	}

	public void clear()
	{

		// Make sure the fields are reset even if deleting the files fails.
		try
		{
			synchronized (mFileNames)
			{
				for (String s : mFileNames)
				{
					File file = new File(s);
					if (file.exists())
					{
						file.delete();
					}
				}
			}
			// Runs outside the synchronized block.
			mFileNames.clear();
		}
		finally
		{
			// The finally block resets persisted and in-memory state even if deleting a file
			// throws.
			mPrefs.edit().clear().commit();
			clearAllReadyForUploadReceipts();
			mNumParts = 0;
			mCapturedAt = 0;

			mPosLatitude = 0;
			mPosLongitude = 0;
			mPosAccuracy = 0;
			mPosLag = 0;

			mUploadStep = null;
		}

	}

	public void commit()
	{
		LPReceiptDetails details = new LPReceiptDetails();
		details.setFileNames(mFileNames);
		details.setNumParts(mNumParts);
		details.setCapturedAt(mCapturedAt);
		// -1 means no receipt id was supplied; the id is then the capture time cast to int, which
		// truncates the millisecond value.
		if (mReceiptId > -1)
		{
			details.setId(mReceiptId);
		}
		else
		{
			details.setId((int) mCapturedAt);
		}

		String containingFolder = getTempDirectoryPath();
		details.setFolderPath(containingFolder + "/" + mCapturedAt);
		details.setStatus(ILPPageData.CreditStatus.READY_FOR_UPLOAD);
		details.setAmount(mAmount);

		String fileName = getReceiptDetailsFileName();
		// Saved under the same per-page file name that getReadyForUploadReceipt and
		// getReadyForUploadReceipts read.
		Utils.FileManager.saveObjectToFile(fileName, details, mContext);
	}

	public LPReceiptDetails getReadyForUploadReceipt()
	{
		String fileName = getReceiptDetailsFileName();
		return (LPReceiptDetails) Utils.FileManager.getObjectFromFile(fileName, mContext);
	}

	public HashMap<String, LPReceiptDetails> getReadyForUploadReceipts()
	{
		// commit writes a single LPReceiptDetails; it is returned keyed by its id.
		HashMap<String, LPReceiptDetails> result = new HashMap<String, LPReceiptDetails>();
		LPReceiptDetails details = getReadyForUploadReceipt();
		if (details != null)
		{
			result.put(String.valueOf(details.getId()), details);
		}
		return result;
	}

	private void clearAllReadyForUploadReceipts()
	{
		String fileName = getReceiptDetailsFileName();
		Utils.FileManager.deleteObjectFile(fileName, mContext);
	}

	public void setAmount(double amount)
	{
		this.mAmount = amount;
	}

	private String getReceiptDetailsFileName()
	{
		return "loyaltyProgramRegistrationDetails_" + mPageId;
	}

	/**
	 * Create a fresh file for the next part. Synchronizes on the file list.
	 */
	public File createFile()
	{
		// synchronize access to the file list
		synchronized (mFileNames)
		{
			if (mNumParts == 0)
			{
				// The first part sets the capture time
				mCapturedAt = System.currentTimeMillis();
			}
			// Same place and name as getFile, which the constructor reads the parts back from.
			File file = getFile(mNumParts);
			mFileNames.add(file.getAbsolutePath());
			mNumParts++;
			savePrefs();
			return file;
		}
	}

	public String createZipFilePath()
	{

		File zipFile = mContext.getFileStreamPath(TAG + ".zip");
		return zipFile.getAbsolutePath();
	}

	protected String getTempDirectoryPath()
	{
		File tempDir = mContext.getCacheDir();
		if (!tempDir.exists())
		{
			tempDir.mkdirs();
		}

		return tempDir.getAbsolutePath();
	}

	public long getCapturedAt()
	{
		return mCapturedAt;
	}

	public File getFile(int index)
	{
		return mContext.getFileStreamPath(TAG + index + ".jpg");
	}

	public List<String> getImages()
	{
		return new ArrayList<String>(mFileNames);
	}

	public int getNumParts()
	{
		// Counts list entries, which can differ from mNumParts.
		return mFileNames.size();
	}

	public float getPosAccuracy()
	{
		return mPosAccuracy;
	}

	public int getPosLag()
	{
		return mPosLag;
	}

	public float getPosLatitude()
	{
		return mPosLatitude;
	}

	public float getPosLongitude()
	{
		return mPosLongitude;
	}

	public boolean hasLocation()
	{
		// 0,0 is treated as no location, so a real fix at exactly that point reads as absent.
		return mPosLatitude != 0 || mPosLongitude != 0;
	}

	public boolean isQueued()
	{
		return mNumParts > 0;
	}

	public void setLocation(Location location)
	{
		if (location != null)
		{
			mPosLatitude = (float) location.getLatitude();
			mPosLongitude = (float) location.getLongitude();
			mPosAccuracy = location.getAccuracy();

			synchronized (mFileNames)
			{
				// Milliseconds between the location fix and the capture; the int cast overflows if
				// they are more than about 24 days apart.
				mPosLag = (int) (location.getTime() - mCapturedAt);
			}
			savePrefs();
		}

	}

	public void setUploadImageUrl(String uploadImageUrl)
	{
		mUploadImageUrl = uploadImageUrl;
	}

	public String getUploadImageUrl()
	{
		return mUploadImageUrl;
	}

	public void setReceiptId(int receiptId)
	{
		mReceiptId = receiptId;
	}

	public int getReceiptId()
	{
		return mReceiptId;
	}

	public void setUploadStep(UploadStep step)
	{
		mUploadStep = step;
	}

	public UploadStep getUploadStep()
	{
		return mUploadStep;
	}

}
