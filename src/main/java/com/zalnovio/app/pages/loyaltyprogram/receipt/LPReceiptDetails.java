package com.zalnovio.app.pages.loyaltyprogram.receipt;

import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A committed receipt waiting for upload: its part files, capture time (ms), id, amount and status.
 * LPQueuedReceipt.commit saves it to a file; the credit history feed reads it back.
 */
public class LPReceiptDetails implements Serializable
{
	/**
	 * Fixed so saved receipt files stay readable as fields change; a new value makes files saved
	 * under the old one fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	private ArrayList<String> mFileNames;
	private int mNumParts;
	private long mCapturedAt;
	private int mId;
	private String mFolderPath;
	private CreditStatus mStatus;
	private double mAmount;

	public LPReceiptDetails()
	{
	}

	public void setFileNames(ArrayList<String> fileNames)
	{
		// Keeps the caller's list itself, so later changes to that list show here.
		mFileNames = fileNames;
	}

	public ArrayList<String> getFileNames()
	{
		return mFileNames;
	}

	public void setNumParts(int numParts)
	{
		mNumParts = numParts;
	}

	public void setCapturedAt(long capturedAt)
	{
		mCapturedAt = capturedAt;
	}

	public long getCapturedAt()
	{
		return mCapturedAt;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}

	public void setFolderPath(String folderPath)
	{
		mFolderPath = folderPath;
	}

	public void setStatus(CreditStatus status)
	{
		mStatus = status;
	}

	public CreditStatus getStatus()
	{
		return mStatus;
	}

	public void setAmount(double amount)
	{
		mAmount = amount;
	}

	public double getAmount()
	{
		return mAmount;
	}
}
