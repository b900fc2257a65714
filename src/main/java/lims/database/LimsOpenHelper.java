/*
 * Opens the "Lims.db" database through LimsDaoMaster.UpgradeHelper2 and logs the old and new
 * version numbers of each schema upgrade before passing it on to the superclass.
 */
package lims.database;

import android.content.Context;
import android.util.Log;

import app.lims.dao.LimsDaoMaster;
import org.greenrobot.greendao.database.Database;

/**
 * Open helper class for LIMS.
 */
public class LimsOpenHelper extends LimsDaoMaster.UpgradeHelper2
{
	public static final String TAG = LimsOpenHelper.class.getSimpleName();

	/**
	 * Constructor.
	 * @param ctx
	 */
	public LimsOpenHelper(Context ctx)
	{
		super(ctx, "Lims.db");
	}

	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion)
	{
		Log.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion);

		// All upgrade work is left to the superclass; this override adds only the log line before
		// it.
		super.onUpgrade(db, oldVersion, newVersion);
	}
}
