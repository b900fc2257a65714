/*
 * Exchanges datasets, attachments, layouts and domain picklists between two devices over a
 * ClientSession, which is either a ServerClient that connects out or a SyncServer that reaches a
 * peer by user name. Each step sends one gzip-compressed XML or JSON body with a header map
 * holding "request", "id" and an optional "pending" flag, and the handle methods consume those
 * bodies and often send the next message themselves. A layout update runs requestLayoutOffline,
 * handleLayoutRequest, sendLayoutListOffline, handleLayoutList, handleLayout, then requestDomain,
 * handleDomainRequest, sendDomainListOffline, handleDomainList and handleDomain. A dataset send
 * runs sendDataSetListOffline, handleDataset, handleDatasetAck, sendAttachmentListOffline,
 * handleAttachment and handleAttachmentAck. The pending lists, sentIds, pendingIds, startTime and
 * total are shared across these steps, and progress is broadcast as intents carrying an
 * OFFLINE_TRANSFER_STATUS extra.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;

import app.android.BaseActivity;
import app.dataset.DataSetManager;
import app.entity.AppSettings;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Picklist;
import app.export.xml.LayoutParser;
import app.export.xml.XmlExporter;
import app.formula.ClientSession;
import app.formula.ServerClient;
import app.formula.SyncServer;
import app.formula.Utils;
import app.formula.ZeroConfManager;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.welvavex.urbanforestry.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the database and context fields and on pushLayoutData, which come through DataPusher,
 * since none of them is declared here.
 */
public class OfflineTransfer extends DataPusher
{
	public static final String TAG = OfflineTransfer.class.getSimpleName();
	/**
	 * Created lazily by getInstance, so the context passed on the first call is the one kept for
	 * every later caller.
	 */
	public static OfflineTransfer instance;
	
	/**
	 * Filled by handleLayoutList from a pending layout list and drained by handleLayout as each
	 * layout arrives; handleLayout iterates it without a null check, so a layout body must follow
	 * a list. A non-null value is what abortTransfer takes as an exchange in progress.
	 */
	public List<AppSettings> pendingLayouts;
	/**
	 * Filled by handleDomainList and drained by handleDomain, which also iterates it without a
	 * null check; null means no domain exchange is running.
	 */
	public List<Picklist> pendingDomains;
	/**
	 * References of received datasets whose attachments are still expected; handleDataset adds
	 * them and they leave through the final attachment, removeDataSet or cleanupPendingIds.
	 */
	public List<String> pendingIds = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * References of datasets sent and not yet acknowledged; when an ack empties it, the send is
	 * reported as successful, and handleFailedRecords treats any leftover entries as failures.
	 */
	public List<String> sentIds = Collections.synchronizedList(new ArrayList<String>());
	public SyncManager2 syncManager;
	public ZeroConfManager zeroConf;

	/**
	 * Set when requestLayoutOffline or sendDataSetListOffline starts, so a later start overwrites
	 * the earlier one; every analytics duration in this class is measured from it.
	 */
	public long startTime;
	/**
	 * Number of datasets handed to the last sendDataSetListOffline call, reported with each send
	 * analytics event.
	 */
	public int total;
	
	public static OfflineTransfer getInstance(Context ctx)
	{
		if (instance == null) instance = new OfflineTransfer(ctx);
		return instance;
	}
	
	public OfflineTransfer(Context ctx)
	{
		super(ctx);
		context = ctx;
		syncManager = SyncManager2.getInstance(context);
		zeroConf = ZeroConfManager.getInstance(ctx);
	}
	
	/**
	 * Runs on its own thread and returns at once; the local version of the named layout goes to
	 * the peer, which answers with a layout list that handleLayoutList processes, so only a failed
	 * send is seen here.
	 */
	public void requestLayoutOffline(final String layoutName, final ClientSession session, final String userName)
	{
		// run in a new thread
		new Thread()
		{
			public void run()
			{
				startTime = System.currentTimeMillis();
				Logger.log(1, TAG, "requestLayoutOffline() start");

				HashMap<String, String> requestHeader = new HashMap<String, String>();
				Intent intent = new Intent();
				// Only the connecting side broadcasts status 4 at the start.
				if (session instanceof ServerClient)
				{
					intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
					intent.putExtra("OFFLINE_TRANSFER_STATUS", 4);
					context.sendBroadcast(intent);
				}

				// A SyncServer passes only if it still holds a client for userName; any other
				// session passes only if it is a ServerClient that is already connected or whose
				// connect() succeeds. For example, a disconnected ServerClient whose connect()
				// returns true continues, and a session of neither type always stops here with
				// status 5.
				if (session instanceof SyncServer ? !((SyncServer)session).hasClient(userName)
					: !(session instanceof ServerClient)
					|| (!((ServerClient)session).isConnected() && !(((ServerClient)session).connect())))
				{
					intent = new Intent();
					intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
					intent.putExtra("OFFLINE_TRANSFER_STATUS", 5);
					context.sendBroadcast(intent);

					((BaseActivity)context).showToast("Connection to device failed.");
					return;
				}

				// instantiate pending layout list
				pendingLayouts = new ArrayList<AppSettings>();

				if (syncManager.isSyncing())
				{
					Logger.log(1, TAG, "Waiting as Sync is currently in progress -> requestLayoutOffline()");
				}
				// Spins this worker thread until the sync manager reports that syncing has
				// stopped.
				while (syncManager.isSyncing())
				{
					// wait for sync to complete if it is in progress before sharing layouts
				}

				int statusCode = -1;
				
				// get the version of the requested layout
				AppSettings layout = database.getLayoutByName(layoutName);
				String layoutVersion = layout.getVersion();

				// The body is only the version string; handleLayoutRequest on the peer decodes it
				// back to text.
				byte[] blob = Utils.gzipCompress(layoutVersion);
				requestHeader.clear();
				requestHeader.put("request", "request_layout");
				requestHeader.put("id", layoutName);
				if (session instanceof ServerClient)
				{
					statusCode = ((ServerClient)session).send(requestHeader, blob);
				}
				else if (session instanceof SyncServer)
				{
					statusCode = ((SyncServer)session).send(requestHeader, userName, blob);
				}
				
				// A successful send needs no more work here; the chain continues when the peer's
				// reply arrives.
				if (statusCode != 200)
				{
					Logger.log(1, TAG, "Request Layout Offline for " + layoutName + " failed with status code " + statusCode);
					AnalyticsEvents.logOfflineUpdate(context, false, System.currentTimeMillis() - startTime);
				}

				Logger.log(1, TAG, "requestLayoutOffline() completed");
			}
		}.start();		
	}

	/**
	 * Called from handleDatasetAck once the peer has acknowledged a dataset flagged as having
	 * attachments, and it always casts the session to ServerClient. It returns the last send
	 * status, or 200 when the dataset has no attachments; a skipped attachment does not change it.
	 */
	public synchronized int sendAttachmentListOffline(String dataSetNum, final ClientSession session)
	{
		Logger.log(1, TAG, "sendAttachmentListOffline() start");

		int statusCode = -1;
		DataSet dataSet = database.getDataSetByRef(dataSetNum);
		long dataSetId = dataSet.getId();
		HashMap<String, String> requestHeader = new HashMap<String, String>();

		// read the attachment data from the database
		List<Inspection> attachments = database.getAttachments(dataSetId);
		XmlExporter exporter = new XmlExporter(context);
		if (attachments != null && attachments.size() > 0)
		{
			// i is the 1-based position over all attachments, including skipped ones, and last is
			// the 1-based position of the final attachment that will really be sent.
			int i = 0;
			int last = 0;
			// Scans backwards and stops at the first attachment that has a category and a stored
			// row. With four attachments where the fourth has no category and the third qualifies,
			// last becomes 3, so positions 1 and 2 carry "pending" and 3 does not; if none
			// qualifies, last stays 0.
			for (int j = attachments.size() - 1; j >= 0 && last == 0; j--)
			{
				Inspection candidate = attachments.get(j);
				// exportAttachment returns null exactly when the attachment's row is gone.
				if (candidate.getCategory() != null && !candidate.getCategory().equals("")
					&& database.getAttachment(candidate.getTitle()) != null)
				{
					last = j + 1;
				}
			}
			for (Inspection attachment : attachments)
			{
				i++;
				if (attachment.getCategory() == null || attachment.getCategory().equals(""))
				{
					// skip attachments without a category
					continue;
				}
				Logger.log(1, TAG, "Creating attachment...");
				String attachXml = exporter.exportAttachment(attachment.getTitle());
				if (attachXml == null)
				{
					continue;
				}
				
				Logger.log(1, TAG, "Compressing attachment...");
				byte[] blob = Utils.gzipCompress(attachXml);
				
				// The "of" count is the full list size, including attachments that are skipped.
				Logger.log(1, TAG, "Sending attachment " + i + " of " + attachments.size() + " with id " + attachment.getTitle() + " of size " + blob.length + " to device...");
				requestHeader.clear();
				requestHeader.put("request", "send_attachment");
				requestHeader.put("id", dataSetNum);
				// Pending is decided by position in the list. Only the last entry that is
				// actually sent goes out without "pending".
				if (i < last)
				{
					requestHeader.put("pending", "true");
				}
				// Sends synchronously; the first failure stops the loop and is returned, and the
				// attachments sent before it stay sent.
				statusCode = ((ServerClient)session).send(requestHeader, blob);
				if (statusCode != 200)
				{
					Logger.log(1, TAG, "Unable to send the attachment with " + attachment.getTitle());
					// total and startTime here are those of the sendDataSetListOffline run that
					// began this send.
					AnalyticsEvents.logSendToDevice(context, false, total, System.currentTimeMillis() - startTime);
					break;
				}
				else
				{
					Logger.log(1, TAG, "Attachment with " + attachment.getTitle() + " sent to device");
				}				
			}
		}
		else
		{
			// No attachments counts as success.
			statusCode = 200;
		}
		Logger.log(1, TAG, "sendAttachmentListOffline() completed");
		return statusCode;
	}
		
	/**
	 * Runs on its own thread. On a failed connect it clears the caller's list, so the loop below
	 * runs zero times; the list passed in is changed in place.
	 */
	public void sendDataSetListOffline(final List<String> dataSetNumList, final ClientSession session)
	{
		// run in a new thread
		new Thread()
		{
			public void run()
			{
				startTime = System.currentTimeMillis();
				total = dataSetNumList.size();
				Logger.log(1, TAG, "sendDataSetListOffline() start");

				DataSet dataSet = null;
				HashMap<String, String> requestHeader = new HashMap<String, String>();
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 1);
				context.sendBroadcast(intent);
				if (!((ServerClient)session).connect())
				{
					dataSetNumList.clear();
					intent = new Intent();
					intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
					intent.putExtra("OFFLINE_TRANSFER_STATUS", 2);
					context.sendBroadcast(intent);
										
					((BaseActivity)context).showToast("Connection to device failed.");
				}
				// Each dataset waits for any running sync before it is exported and sent.
				for (int i = 0; i < dataSetNumList.size(); i++)
				{
					String dataSetNum = dataSetNumList.get(i);
					if (syncManager.isSyncing())
					{
						Logger.log(1, TAG, "Waiting as Sync is currently in progress -> sendDataSetListOffline()");
					}
					while (syncManager.isSyncing())
					{
						// wait for sync to complete if it is in progress before sharing datasets
					}
					// Recorded before the send so an ack arriving quickly still finds its entry;
					// entries for failed sends stay until handleFailedRecords clears them.
					sentIds.add(dataSetNum);
					// The reference must name a stored dataset, since its id is read below without
					// a null check.
					dataSet = database.getDataSetByRef(dataSetNum);
					XmlExporter exporter = new XmlExporter(context);
					byte[] blob = Utils.gzipCompress(exporter.exportDataset(dataSetNum));
					requestHeader.clear();
					requestHeader.put("request", "send_dataset");
					requestHeader.put("id", dataSetNum);
					// check to see if there are attachments for this dataset
					if (database.getAttachments(dataSet.getId()).size() > 0)
					{
						requestHeader.put("pending", "true");
					}
					// The first failure ends the loop, so later references are never added to
					// sentIds.
					int statusCode = ((ServerClient)session).send(requestHeader, blob);
					if (statusCode != 200)
					{
						Logger.log(1, TAG, "sendDataSetListOffline() failed for " + dataSetNum + " with status code " + statusCode);
						AnalyticsEvents.logSendToDevice(context, false, total, System.currentTimeMillis() - startTime);
						break;
					}
				}

				Logger.log(1, TAG, "sendDataSetListOffline() completed");
			}
		}.start();
	}

	/**
	 * Answers a domain request: keyValPairs maps each picklist name to the peer's default value,
	 * and getFilteredDomains keeps only the picklists the peer needs. The list message goes first,
	 * then sendDomainOffline sends each picklist; with nothing to send, the hosting side goes on
	 * to request a layout update from the peer instead.
	 */
	public synchronized int sendDomainListOffline(HashMap<String, String> header, HashMap<String, String> keyValPairs, ClientSession session)
	{
		Logger.log(1, TAG, "sendDomainListOffline() start");

		int statusCode = -1;
		String layoutName = header.get("id");
		String userName = header.get("username");

		// read the list of changed domains from the database
		List<Picklist> picklists = getFilteredDomains(layoutName, keyValPairs);
		
		// export the selected domains list to xml
		XmlExporter exporter = new XmlExporter(context);
		String domainXml = exporter.exportDomains(picklists);
		
		// compress the xml containing the domain lists
		byte[] blob = Utils.gzipCompress(domainXml);
		
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("request", "send_domain_list");
		requestHeader.put("id", layoutName);
		
		// "pending" is set only when domain messages will follow; without it handleDomainList ends
		// the exchange.
		if (picklists.size() > 0)
		{
			requestHeader.put("pending", "true");
		}
		if (session instanceof ServerClient)
		{
			statusCode = ((ServerClient)session).send(requestHeader, blob);
		}
		else if (session instanceof SyncServer)
		{
			statusCode = ((SyncServer)session).send(requestHeader, userName, blob);
		}
		
		if (statusCode != 200)
		{
			Logger.log(1, TAG, "Send Domain List Offline for " + layoutName + " failed with status code " + statusCode);
		}
		else 
		{
			Logger.log(1, TAG, "sendDomainListOffline() completed");
			// send domain items
			if (picklists.size() > 0)
			{
				statusCode = sendDomainOffline(header, picklists, session);
			}
			// send layout items if applicable
			else if (session instanceof SyncServer)
			{
				requestLayoutOffline(layoutName, session, userName);
			}
		}

		return statusCode;
	}

	
	/**
	 * Sends one message per picklist, marking all but the last as pending. With three picklists,
	 * counts 1 and 2 carry "pending" and count 3 does not, so the peer's handleDomain finishes on
	 * the third. A null or empty list returns 200 without sending.
	 */
	public int sendDomainOffline(HashMap<String, String> header, List<Picklist> picklists, ClientSession session)
	{
		Logger.log(1, TAG, "sendDomainOffline() start");

		int statusCode = -1;
		String layoutName = header.get("id");
		String userName = header.get("username");
		
		// iterate through the list of changed domains and create xml strings for sending over
		if (picklists != null && picklists.size() > 0)
		{
			int count = 0;
			for (Picklist picklist : picklists)
			{
				count++;
				XmlExporter exporter = new XmlExporter(context);
				String domainXml = exporter.exportDomain(picklist);
				
				// compress the xml containing the domain values
				byte[] blob = Utils.gzipCompress(domainXml);
				
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("request", "send_domain");
				headers.put("id", picklist.getName());
				if (count < picklists.size())
				{
					headers.put("pending", "true");
				}
				
				Logger.log(1, TAG, "Sending domain " + picklist.getName() + " of size " + blob.length);
				if (session instanceof ServerClient)
				{
					statusCode = ((ServerClient)session).send(headers, blob);
				}
				else if (session instanceof SyncServer)
				{
					statusCode = ((SyncServer)session).send(headers, userName, blob);
				}
				
				if (statusCode != 200)
				{
					Logger.log(1, TAG, "Unable to send domain " + picklist.getName());
					// A failure leaves the remaining picklists unsent and returns the failing
					// status.
					break;
				}
				else
				{
					Logger.log(1, TAG, "Domain " + picklist.getName() + " sent to device");
				}
			}
			if (statusCode != 200)
			{
				Logger.log(1, TAG, "Send Domain Offline for " + layoutName + " failed with status code " + statusCode);
			}
			else if (session instanceof SyncServer)
			{
				requestLayoutOffline(layoutName, session, userName);
			}
		}
		else
		{
			statusCode = 200 ;
		}
		Logger.log(1, TAG, "sendDomainOffline() completed");

		return statusCode;
	}

	/**
	 * Answers a layout request: it compares the peer's version with the local one, sends the list
	 * message, and, when the list is not empty, sends the layout itself. A null version or an
	 * unknown layout yields an empty list, and the message then goes without "pending".
	 */
	public synchronized int sendLayoutListOffline(HashMap<String, String> header, String layoutVersion, ClientSession session)
	{
		Logger.log(1, TAG, "sendLayoutListOffline() start");

		int statusCode = -1;
		String layoutName = header.get("id");

		// compare the layout version of the input against the database & return the list of layouts to send
		List<AppSettings> layouts = getLayoutsToSend(layoutName, layoutVersion);
		if (layouts == null)
		{
			layouts = new ArrayList<AppSettings>();
		}
		
		// export the selected layouts to xml
		XmlExporter exporter = new XmlExporter(context);
		String layoutXml = exporter.exportLayouts(layouts);

		// compress the xml containing the layout
		byte[] blob = Utils.gzipCompress(layoutXml);
		
		HashMap<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("request", "send_layout_list");
		requestHeader.put("id", layoutName);

		if (layouts.size() > 0)
		{
			requestHeader.put("pending", "true");
		}
		if (session instanceof ServerClient)
		{
			statusCode = ((ServerClient)session).send(requestHeader, blob);
		}
		else if (session instanceof SyncServer)
		{
			statusCode = ((SyncServer)session).send(requestHeader, header.get("username"), blob);
		}
		else
		{
			// A session of neither type sends nothing and is treated as a success.
			statusCode = 200;
		}
		
		if (statusCode != 200)
		{
			Logger.log(1, TAG, "sendLayoutListOffline() failed for " + layoutName + " with status code " + statusCode);
		}
		else 
		{
			Logger.log(1, TAG, "sendLayoutListOffline() completed");
			if (layouts.size() > 0)
			{
				statusCode = sendLayoutOffline(header, layouts, session);
			}
		}

		return statusCode;
	}

	/**
	 * Exports only the layout named by the header's "id", not each list entry; getLayoutsToSend
	 * returns at most that one layout. The message carries no "pending", so the peer's
	 * handleLayout treats it as the last one.
	 */
	public int sendLayoutOffline(HashMap<String, String> header, List<AppSettings> layouts, ClientSession session)
	{
		Logger.log(1, TAG, "sendLayoutOffline() start");

		int statusCode = -1;
		String layoutName = header.get("id");

		if (layouts != null && layouts.size() > 0)
		{
			// export the selected layout to xml
			XmlExporter exporter = new XmlExporter(context);
			String layoutXml = exporter.exportLayout(layoutName);
			
			// compress the xml containing the layout
			byte[] blob = Utils.gzipCompress(layoutXml);
			
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("request", "send_layout");
			headers.put("id", layoutName);

			if (session instanceof ServerClient)
			{
				statusCode = ((ServerClient)session).send(headers, blob);
			}
			else if (session instanceof SyncServer)
			{
				statusCode = ((SyncServer)session).send(headers, header.get("username"), blob);
			}
			
			if (statusCode != 200)
			{
				Logger.log(1, TAG, "Send Layout Offline for " + layoutName + " failed with status code " + statusCode);
			}
		}
		else
		{
			statusCode = 200;
		}
		
		Logger.log(1, TAG, "sendLayoutOffline() completed");
		return statusCode;
	}

	/**
	 * If any sent dataset is still unacknowledged, the whole batch is reported as failed and the
	 * tracking list is cleared; when every dataset was acknowledged, this does nothing.
	 */
	public void handleFailedRecords()
	{
		if (sentIds.size() != 0)
		{
			sentIds.clear();
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 2);
			context.sendBroadcast(intent);
			
			((BaseActivity)context).showNotification(2, "device_to_device", context.getString(R.string.reassign_records_offline), "One or more records failed.");
			((BaseActivity)context).showToast("One or more records failed.");
			AnalyticsEvents.logSendToDevice(context, false, total, System.currentTimeMillis() - startTime);
		}
	}
	
	/**
	 * Acts only while a layout or domain exchange is in progress, shown by a non-null pending
	 * list; it clears both lists and broadcasts status 7.
	 */
	public void abortTransfer()
	{
		if (pendingLayouts != null || pendingDomains != null)
		{
			if (pendingLayouts != null)
			{
				pendingLayouts = null;
			}
			if (pendingDomains != null)
			{
				pendingDomains = null;
			}
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 7);
			context.sendBroadcast(intent);

			((BaseActivity)context).showToast("An error occurred.");
		}
	}
	
	/**
	 * Deletes every received dataset that is still waiting for attachments and broadcasts status 3
	 * for each one. A reference with no stored dataset is skipped and stays in pendingIds.
	 */
	public void cleanupPendingIds()
	{
		DataSet dataSet = null;
		// iterate over a copy, entries are removed from the list below
		for (String dataSetNum : new ArrayList<String>(pendingIds))
		{
			if (dataSetNum != null)
			{
				dataSet = database.getDataSetByRef(dataSetNum);
			}
			else
			{
				continue;
			}
			if (dataSet != null && pendingIds.contains(dataSetNum))
			{
				database.deleteDataSet(dataSet.getId());
				Logger.log(1, TAG, "Dataset with id " + dataSetNum + " removed from DB");

				// forward the transfer status to the pending records
				pendingIds.remove(dataSetNum);
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 3);
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Deletes the local dataset named by the header's "id", for use when the ack for a received
	 * dataset or attachment could not be sent; a missing id or an unknown dataset leaves
	 * everything unchanged.
	 */
	public void removeDataSet(HashMap<String, String> header)
	{
		// remove the record from the database if the transfer failed
		String dataSetNum = header.get("id");
		DataSet dataSet = null;
		if (dataSetNum != null)
		{
			dataSet = database.getDataSetByRef(dataSetNum);
		}
		else
		{
			return;
		}
		if (dataSet != null)
		{
			database.deleteDataSet(dataSet.getId());
			Logger.log(1, TAG, "Dataset with id " + dataSetNum + " removed from DB");

			// forward the transfer status to the pending records
			pendingIds.remove(dataSetNum);
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 3);
			context.sendBroadcast(intent);
		}
	}
	

	/**
	 * Drops each picklist whose name appears in domains with a value that sorts at or after the
	 * local default value, ignoring case, and keeps the rest. For example, peer "2" against local
	 * "3" compares below zero, so that picklist is kept and sent. Null or empty domains keep every
	 * picklist, and the list from the database is changed in place.
	 */
	public final List<Picklist> getFilteredDomains(String layoutId, HashMap<String, String> domains)
	{
		List<Picklist> picklists = database.getDomainsForLayout(layoutId);
		if (picklists == null) return null;
		if (domains != null && domains.size() != 0)
		{
			Iterator<Picklist> itr = picklists.iterator();
			while (itr.hasNext())
			{
				Picklist picklist = itr.next();
				for (Map.Entry<String, String> pair : domains.entrySet())
				{
				    if (pair.getKey().equals(picklist.getName()))
				    {
						if (pair.getValue().compareToIgnoreCase(picklist.getDefaultValue()) >= 0)
						{
							itr.remove();
							break;
						}
				    }
				}
			}
		}
		return picklists;
	}
	
	/**
	 * Returns null for an unknown layout or a null version, a one-element list when the local
	 * version sorts after the peer's ignoring case, and an empty list otherwise. For example,
	 * local "B" against peer "a" compares "b" with "a", so the layout is sent.
	 */
	public final List<AppSettings> getLayoutsToSend(String layoutName, String layoutVersion)
	{
		AppSettings layout = database.getLayoutByName(layoutName);
		List<AppSettings> layouts = new ArrayList<AppSettings>();
		if (layout == null || layoutVersion == null) 
		{
			return null;
		}
		else
		{
			if (layout.getVersion().compareToIgnoreCase(layoutVersion) > 0)
			{
				// database version is greater than other version
				layouts.add(layout);
				return layouts;
			}
			else
			{
				// other version is newer
				return layouts;
			}
		}
	}

	/**
	 * Runs on the sending side. An ack whose "pending" is present and not "false" is for an
	 * earlier attachment and is ignored; the ack for the last attachment completes its dataset in
	 * the same way handleDatasetAck does for a dataset without attachments.
	 */
	public void handleAttachmentAck(HashMap<String, String> header, ClientSession session)
	{
		Logger.log(1, TAG, "getAttachmentAckOffline() start");

		if (header.get("pending") != null && !header.get("pending").equalsIgnoreCase("false"))
		{
			// not the last block, do nothing
			Logger.log(1, TAG, "getAttachmentAckOffline() completed");
			return;
		}

		String dataSetNum = header.get("id");
		// On the last ack the dataset is marked upload-completed with deleted status, and it is
		// removed only when the keep-days setting is zero or less or its layout is active.
		DataSet dataSet = database.getDataSetByRef(dataSetNum);
		if (dataSet == null)
		{
			Logger.log(2, TAG, "Dataset with id " + dataSetNum + " not found.");
			return;
		}
		database.updateSortOrder(DatabaseManager.getSyncStatusUploadCompleted(), dataSetNum);
		dataSet.setRank(1);
		// update dataset status to deleted
		database.updateCreatedBy(DatabaseManager.getDataSetStatusDeleted(), dataSetNum);

		// The dataset's notes value is removed, which matches the reference that
		// sendDataSetListOffline added.
		sentIds.remove(dataSet.getNotes());

		AppSettings layout = database.getLayoutByName(dataSet.getTag());
		if (SettingsManager.getDatasetKeepDays(context) <= 0 || (layout != null && layout.isActive()))
		{
			// delete the record
			database.deleteDataSet(dataSet.getId());
			Logger.log(1, TAG, "Dataset with id " + dataSetNum + " removed from DB");
		}

		Logger.log(1, TAG, "getAttachmentAckOffline() completed");

		if (sentIds.size() == 0) // last dataset acknowledged
		{
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 2);
			context.sendBroadcast(intent);

			((BaseActivity)context).showToast("Send to device successful.");
			AnalyticsEvents.logSendToDevice(context, true, total, System.currentTimeMillis() - startTime);
			// Once every dataset is acknowledged, the same session goes on to request a layout
			// update from the peer.
			requestLayoutOffline(dataSet.getTag(), session, header.get("username"));
		}
	}

	/**
	 * Runs on the receiving side. It decompresses and parses one attachment and links it to the
	 * dataset whose file item value equals the attachment title. An ack that echoes "pending" goes
	 * back even if parsing failed but the item was found.
	 */
	public void handleAttachment(HashMap<String, String> header, byte[] data, ClientSession session)
	{
		DataSetItem item = null;
		Logger.log(1, TAG, "getAttachmentOffline() start");
		// decompress the received data
		byte[] attachData = null;
		try
		{
			// Running out of memory leaves attachData null, so the method returns without sending
			// an ack.
			attachData = Utils.gzipDecompress(data);
		}
		catch (OutOfMemoryError error)
		{
			Logger.log(1, TAG, "Out of memory error " + error.getMessage() + ".");
		}
		if (attachData == null)
		{
			return;
		}

		Inspection inspection = new Inspection();
		LayoutParser parser = new LayoutParser(context);
		parser.setXmlData(null);
		parser.setXmlData(attachData);
		boolean success = parser.parseAttachment(inspection);
		Logger.log(1, TAG, "Received attachment with header " + header.toString() + " and size " + data.length);
		// update the attachment with the dataset id
		item = database.getFileItemByValue(inspection.getTitle());
		
		// Without a matching item, no ack is sent.
		if (item == null)
		{
			Logger.log(2, TAG, "Dataset item not found for attachment.");
			return;
		}
		if (success && item != null)
		{
			inspection.setUserId(item.getDataSetId());

			database.saveAttachment(inspection);
			Logger.log(1, TAG, "Attachment " + inspection.getTitle() + " pushed to DB");
		}

		// reverse header
		HashMap<String, String> reverseHeader = new HashMap<String, String>();
		reverseHeader.put("request", "send_attachment_ack");
		reverseHeader.put("id", header.get("id"));
		reverseHeader.put("pending", header.get("pending"));

		int statusCode = -1;
		// A null session leaves the status at -1, so the else branch deletes the dataset named by
		// the header's "id".
		if (session != null)
		{
			statusCode = ((SyncServer)session).send(reverseHeader, header.get("username"), null);
		}
		if (statusCode == 200)
		{
			Logger.log(1, TAG, "Sent attachment ack for " + item.getDataSetId());
			DataSet dataSet = database.getDataSetById(item.getDataSetId());
			// Only the final attachment, with no "pending" or "false", clears the dataset from
			// pendingIds and forwards a notice of the layout title, its owner and the sender name
			// with the dataset's updatedBy value; the layout is read without a null check.
			if (dataSet != null
				&& (header.get("pending") == null || header.get("pending").equalsIgnoreCase("false")))
			{
				pendingIds.remove(dataSet.getNotes());
				AppSettings layout = database.getLayoutByName(dataSet.getTag());
				zeroConf.forward(layout.getTitle(), layout.getOwner(), header.get("name") + ": " + dataSet.getUpdatedBy());

				// forward the transfer status to the pending records
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 3);
				context.sendBroadcast(intent);
			}
		}
		else
		{
			Logger.log(1, TAG, "Failed to send attachment ack for " + item.getDataSetId());
			// remove the record from the database
			removeDataSet(header);
		}
		
		Logger.log(1, TAG, "getAttachmentOffline() completed");
	}

	/**
	 * Runs on the sending side. A pending ack means the peer holds the dataset and expects
	 * attachments, so they are sent synchronously on this thread and the returned status is
	 * dropped. Otherwise the dataset is marked upload-completed and deleted, leaves sentIds, and
	 * the last ack reports success and starts a layout request.
	 */
	public void handleDatasetAck(HashMap<String, String> header, ClientSession session)
	{
		Logger.log(1, TAG, "getDatasetAckOffline() start");

		String dataSetNum = header.get("id");
		if (header.get("pending") != null && header.get("pending").equalsIgnoreCase("true"))
		{
			Logger.log(1, TAG, "getDatasetAckOffline() completed");
			sendAttachmentListOffline(dataSetNum, session);
		}
		else
		{
			// The reference must name a stored dataset, since it is used without a null check.
			DataSet dataSet = database.getDataSetByRef(dataSetNum);
			database.updateSortOrder(DatabaseManager.getSyncStatusUploadCompleted(), dataSetNum);
			dataSet.setRank(1);
			// update dataset status to deleted
			database.updateCreatedBy(DatabaseManager.getDataSetStatusDeleted(), dataSetNum);

			sentIds.remove(dataSet.getNotes());

			AppSettings layout = database.getLayoutByName(dataSet.getTag());
			if (SettingsManager.getDatasetKeepDays(context) <= 0 || (layout != null && layout.isActive()))
			{
				// delete the record
				database.deleteDataSet(dataSet.getId());
				Logger.log(1, TAG, "Dataset with id " + dataSetNum + " removed from DB");
			}

			Logger.log(1, TAG, "getDatasetAckOffline() completed");

			if (sentIds.size() == 0) // last dataset acknowledged
			{
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 2);
				context.sendBroadcast(intent);

				((BaseActivity)context).showToast("Send to device successful.");
				AnalyticsEvents.logSendToDevice(context, true, total, System.currentTimeMillis() - startTime);
				requestLayoutOffline(dataSet.getTag(), session, header.get("username"));
			}
		}
	}

	/**
	 * Runs on the receiving side. It parses the dataset, stores it checked out, locked and due for
	 * upload under the local user, saves its items, and acks with the sender's "pending". A null
	 * body or a parse failure saves nothing and sends no ack.
	 */
	public void handleDataset(HashMap<String, String> header, byte[] data, ClientSession session)
	{		
		Logger.log(1, TAG, "getDatasetOffline() start");

		if (data == null)
		{
			Logger.log(1, TAG, "getDatasetOffline() completed");
			return;  // don't send ack if this dataset cannot be parsed
		}
		
		byte[] dataSetData = null;
		dataSetData = Utils.gzipDecompress(data);
		if (dataSetData != null)
		{
			// parse xml and load into DB
			DataSet dataSet = new DataSet();
			ArrayList<DataSetItem> items = new ArrayList<DataSetItem>();
			LayoutParser parser = new LayoutParser(context);
			parser.setXmlData(null);
			parser.setXmlData(dataSetData);

			// Parse the received dataset
			boolean success = parser.parseDataSet(dataSet, context);
			if (success)
			{
				// update the dataset and its items (if applicable)
				dataSet.setCode(database.getUserByName(SettingsManager.getUserName(context)).getKey());
				dataSet.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
				dataSet.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
				dataSet.setArchived(false);
				dataSet.setLocked(true);         // lock the record
				
				database.saveDataSet(dataSet);
				// Re-read by the notes value to get the database id, which the items need as their
				// owner.
				DataSet savedDataSet = database.getDataSetByRef(dataSet.getNotes());
				parser.parseDataSetItemList(savedDataSet.getId(), items);
				if (items.size() > 0)
				{
					database.saveDataSetItems(items);
				}
				
				// update the dataset's item values
				String assignedTo = database.getAssignedUserItem(dataSet.getTag());
				// Reassigns the item that names the assigned user to the local user name.
				database.updateItemValue(dataSet.getNotes(), assignedTo, SettingsManager.getUserName(context));
				
				new DataSetManager(context).updateDataSetState(savedDataSet, true);

				// reverse header
				HashMap<String, String> reverseHeader = new HashMap<String, String>();
				reverseHeader.put("request", "send_dataset_ack");
				reverseHeader.put("id", header.get("id"));
				reverseHeader.put("pending", header.get("pending"));
				
				int statusCode = -1;
				if (session != null)
				{
					statusCode = ((SyncServer)session).send(reverseHeader, header.get("username"), null);
				}
				if (statusCode == 200)
				{
					Logger.log(1, TAG, "Dataset with id " + dataSet.getNotes() + " saved to DB.");

					// With attachments to come, the dataset waits in pendingIds and the notice is
					// deferred to handleAttachment; otherwise it is forwarded now.
					if (header.get("pending") != null && header.get("pending").equalsIgnoreCase("true"))
					{
						pendingIds.add(dataSet.getNotes());
					}
					else
					{
						AppSettings layout = database.getLayoutByName(dataSet.getTag());
						zeroConf.forward(layout.getTitle(), layout.getOwner(), header.get("name") + ": " + dataSet.getUpdatedBy());

						// forward the transfer status to the pending records
						Intent intent = new Intent();
						intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
						intent.putExtra("OFFLINE_TRANSFER_STATUS", 3);
						context.sendBroadcast(intent);
					}						
				}
				else
				{
					// remove the record from the database
					removeDataSet(header);
				}
			}
		}
		Logger.log(1, TAG, "getDatasetOffline() completed");

	}

	/**
	 * A pending list means domain bodies will follow: the parsed picklists are saved and copied
	 * into pendingDomains for handleDomain. A list without "pending" means no domains need
	 * updating, so the exchange ends with status 7 and the hosting side closes the client. If a
	 * pending list fails to parse, nothing further happens here.
	 */
	public void handleDomainList(HashMap<String, String> header, byte[] data, ClientSession session)
	{		
		Logger.log(1, TAG, "getDomainListOffline() start");

		String layoutName = header.get("id");
		String userName = header.get("username");
		if (header.get("pending") != null && header.get("pending").equalsIgnoreCase("true"))
		{
			// more to come
			ArrayList<Picklist> picklists = new ArrayList<Picklist>();

			byte[] domainListXml = null;
			if (data != null)
			{
				domainListXml = Utils.gzipDecompress(data);
			}
			if (domainListXml != null)
			{
				// create xml object from byte data
				LayoutParser parser = new LayoutParser(context);
				parser.setXmlData(null);
				parser.setXmlData(domainListXml);
				
				// Now get domains from xml text
				if (parser.parseDomainList(picklists) && picklists.size() > 0)
				{
					pendingDomains = new ArrayList<Picklist>(picklists);
					Logger.log(1, TAG, "ufDB_pushDomainListToDb() started");
					database.saveDomains(picklists, true);
					Logger.log(1, TAG, "ufDB_pushDomainListToDb() completed");
				}
			}
		}
		else
		{
			pendingDomains = null;
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 7);
			context.sendBroadcast(intent);
			
			// this is the end of the chain, close the client
			if (session instanceof SyncServer)
			{
				((SyncServer)session).closeClient(userName);
			}

			// A missing body at the end of the chain is reported as an error; a present one ends
			// quietly.
			if (data == null)
			{
				((BaseActivity)context).showToast("An error occurred.");
			}
			AnalyticsEvents.logOfflineUpdate(context, true, System.currentTimeMillis() - startTime);
		}
		Logger.log(1, TAG, "getDomainListOffline() completed");

	}

	/**
	 * Replaces the values of one picklist, then copies its default value from the matching
	 * pendingDomains entry. A failure ends the whole exchange: it broadcasts status 7, closes the
	 * session and shows an error; the message without "pending" ends it as a success.
	 */
	public void handleDomain(HashMap<String, String> header, byte[] data, ClientSession session)
	{		
		Logger.log(1, TAG, "getDomainOffline() start");

		String picklistName = header.get("id");
		String userName = header.get("username");
		boolean success = false;

		byte[] blob = null;
		if (data != null)
		{
			blob = Utils.gzipDecompress(data);
		}
		if (blob != null)
		{
			// Now read domain items from xml text
			LayoutParser parser = new LayoutParser(context);
			parser.setXmlData(null);
			parser.setXmlData(blob);
			ArrayList<Attribute> attributes = new ArrayList<Attribute>();
			success = parser.parseDomainValuesList(attributes);
			
			// Existing values are deleted only once the received data has been parsed.
			if (success)
			{
				database.clearDomainValues(picklistName);
				Logger.log(1, TAG, "ufDB_pushDomainValuesToDb() started");
				database.replaceDomainValues(picklistName, attributes);
				Logger.log(1, TAG, "ufDB_pushDomainValuesToDb() completed");
			}
			
			for (Picklist picklist : pendingDomains)
			{
				if (success && picklist.getName().equals(picklistName))
				{
					database.updateDomainDefaultValue(picklistName, picklist.getDefaultValue());
					// The loop breaks right after the removal, since continuing a for-each over a
					// list changed this way throws ConcurrentModificationException.
					pendingDomains.remove(picklist);
					break;
				}
			}
		}
		if (success == false)
		{
			Logger.log(1, TAG, "getDomainOffline() failed");
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 7);
			context.sendBroadcast(intent);
			
			// this is the end of the chain, close the connection
			if (session instanceof ServerClient)
			{
				((ServerClient)session).disconnect();
			}
			else if (session instanceof SyncServer)
			{
				((SyncServer)session).closeClient(userName);
			}
			
			((BaseActivity)context).showToast("An error occurred.");
			AnalyticsEvents.logOfflineUpdate(context, false, System.currentTimeMillis() - startTime);
		}
		else
		{
			Logger.log(1, TAG, "getDomainOffline() completed");
			if (header.get("pending") == null || header.get("pending").equalsIgnoreCase("false"))
			{
				pendingDomains = null;
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 7);
				context.sendBroadcast(intent);
				
				// this is the end of the chain, close the client
				if (session instanceof SyncServer)
				{
					((SyncServer)session).closeClient(userName);
				}

				((BaseActivity)context).showToast("Domain update successful.");
				AnalyticsEvents.logOfflineUpdate(context, true, System.currentTimeMillis() - startTime);
			}
		}
	}

	/**
	 * Reads the peer's JSON of picklist names to default values and answers with
	 * sendDomainListOffline. A value stored as an empty string sorts before any non-empty local
	 * default, so that picklist is sent. A missing body or invalid JSON returns without any reply.
	 */
	public void handleDomainRequest(HashMap<String, String> header, byte[] data, ClientSession session)
	{
		Logger.log(1, TAG, "getDomainRequestOffline() start");

		HashMap<String, String> domains = new HashMap<String, String>();
		byte[] blob = null;
		if (data != null)
		{
			blob = Utils.gzipDecompress(data);
		}
		if (blob != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(blob, 0, blob.length);
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			String retString = baos.toString();
			try
			{
				JSONObject jObject = new JSONObject(retString); 
				Iterator<String> aKeys = jObject.keys();
				while (aKeys.hasNext()) 
				{
					String key = aKeys.next();
					String value = "";
					try
					{
						value = (String)jObject.get(key);
					} 
					catch (JSONException e) 
					{
						// non-string values are stored as empty strings
					}
					domains.put(key, value);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Logger.log(1, TAG, "getDomainRequestOffline() failed");
				return;
			}
			Logger.log(1, TAG, "getDomainRequestOffline() completed");
		}
		else
		{
			return;
		}
		sendDomainListOffline(header, domains, session);
	}

	/**
	 * A pending list means layout bodies will follow, so the list is saved and kept in
	 * pendingLayouts. A list without "pending" means no newer layout: with a body, the exchange
	 * moves on to domains; with no body, it ends with status 5 and closes the session. A toast is
	 * shown in both of these cases.
	 */
	public void handleLayoutList(HashMap<String, String> header, byte[] data, ClientSession session)
	{
		Logger.log(1, TAG, "getLayoutListOffline() start");

		String layoutName = header.get("id");
		String userName = header.get("username");
		boolean getDomains = false;
		if (header.get("pending") != null && header.get("pending").equalsIgnoreCase("true"))
		{
			// more to come
			ArrayList<AppSettings> layoutList = new ArrayList<AppSettings>();

			byte[] layoutListXml = null;
			if (data != null)
			{
				layoutListXml = Utils.gzipDecompress(data);
			}
			if (layoutListXml != null)
			{
				// create xml object from byte data
				LayoutParser parser = new LayoutParser(context);
				parser.setXmlData(null);
				parser.setXmlData(layoutListXml);
				
				// Now get layouts from xml text
				if (parser.parseLayoutList(layoutList) && layoutList.size() > 0)
				{
					pendingLayouts = new ArrayList<AppSettings>(layoutList);
					Logger.log(1, TAG, "ufDB_pushLayoutListToDb() started");
					database.saveLayouts(layoutList, true);
					Logger.log(1, TAG, "ufDB_pushLayoutListToDb() completed");
				}
			}
		}
		else
		{
			pendingLayouts = null;
			
			String message = "No layout update available.";
			if (data == null)
			{
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
				intent.putExtra("OFFLINE_TRANSFER_STATUS", 5);
				context.sendBroadcast(intent);
				
				// this is the end of the chain, close the connection
				if (session instanceof ServerClient)
				{
					((ServerClient)session).disconnect();
				}
				else if (session instanceof SyncServer)
				{
					((SyncServer)session).closeClient(userName);
				}

				message = "An error occurred.";
				AnalyticsEvents.logOfflineUpdate(context, false, System.currentTimeMillis() - startTime);
			}
			else
			{
				getDomains = true;
			}
			((BaseActivity)context).showToast(message);
		}
		Logger.log(1, TAG, "getLayoutListOffline() completed");

		// Runs after the log so that the domain step follows even when no layout was updated.
		if (getDomains)
		{
			requestDomain(layoutName, session, userName);
		}
	}

	/**
	 * Stores the received layout and records the version from its pendingLayouts entry, since the
	 * list carried the sender's version. The last layout triggers requestDomain; a failure is only
	 * logged, so the session stays open and no status is broadcast.
	 */
	public void handleLayout(HashMap<String, String> header, byte[] data, ClientSession session)
	{		
		Logger.log(1, TAG, "getLayoutOffline() start");

		String layoutName = header.get("id");
		String userName = header.get("username");
		boolean success = false;

		if (data != null)
		{
			success = pushLayoutData(data, layoutName, null);
		}
		if (success == false)
		{
			Logger.log(1, TAG, "getLayoutOffline() failed");
		}
		else
		{
			Logger.log(1, TAG, "getLayoutOffline() completed");
			for (AppSettings layout : pendingLayouts)
			{
				if (layout.getTitle().equals(layoutName))
				{
					database.updateLayoutVersion(layoutName, layout.getVersion());
					pendingLayouts.remove(layout);
					break;
				}
			}
			if (header.get("pending") == null || header.get("pending").equalsIgnoreCase("false"))
			{
				pendingLayouts = null;
				
				((BaseActivity)context).showToast("Layout update successful.");
				requestDomain(layoutName, session, userName);
			}
		}
	}

	/**
	 * Decodes the requester's version string; with no body or a failed decompress it stays null,
	 * so sendLayoutListOffline replies with an empty list without "pending", and the requester
	 * moves on to domains.
	 */
	public void handleLayoutRequest(HashMap<String, String> header, byte[] data, ClientSession session)
	{
		Logger.log(1, TAG, "getLayoutRequestOffline() start");

		byte[] blob = null;
		String layoutVersion = null;
		
		if (data != null)
		{
			// decompress and create string from byte data
			blob = Utils.gzipDecompress(data);
		}
		if (blob != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(blob, 0, blob.length);
			layoutVersion = baos.toString();
		}
		
		Logger.log(1, TAG, "getLayoutRequestOffline() completed");
		sendLayoutListOffline(header, layoutVersion, session);
	}

	/**
	 * Runs on the caller's thread, unlike requestLayoutOffline, and spins there while a sync is
	 * running. It sends every local picklist's default value so the peer can return only the
	 * picklists where its own value is newer; with no local picklists the exchange ends here with
	 * status 7.
	 */
	public void requestDomain(String layoutName, ClientSession session, String userName)
	{
		Logger.log(1, TAG, "requestDomainOffline() start");
		
		// instantiate pending domain list
		pendingDomains = new ArrayList<Picklist>();

		HashMap<String, String> requestHeader = new HashMap<String, String>();
		Intent intent = new Intent();
		if (session instanceof ServerClient)
		{
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 6);
			context.sendBroadcast(intent);
		}
		
		if (syncManager.isSyncing())
		{
			Logger.log(1, TAG, "Waiting as Sync is currently in progress -> requestDomainOffline()");
		}
		while (syncManager.isSyncing())
		{
			// wait for sync to complete if it is in progress before sharing domains
		}

		// read the domain data from the database
		List<Picklist> picklists = getFilteredDomains(layoutName, null);
		if(picklists == null || picklists.size() == 0)
		{
			Logger.log(1, TAG, "requestDomainOffline() completed");

			// this is the end of the chain, close the connection
			pendingDomains = null;
			intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.OFFLINETRANSFER");
			intent.putExtra("OFFLINE_TRANSFER_STATUS", 7);
			context.sendBroadcast(intent);
			
			if (session instanceof ServerClient)
			{
				((ServerClient)session).disconnect();
			}
			else if (session instanceof SyncServer)
			{
				((SyncServer)session).closeClient(userName);
			}

			AnalyticsEvents.logOfflineUpdate(context, true, System.currentTimeMillis() - startTime);
			return;
		}
		
		// assemble domain values as JSON object
		JSONObject attributes = new JSONObject();
		try
		{
			for (Picklist picklist : picklists)
			{
				// With org.json, putting a null value removes the key, so a picklist without a
				// default value is left out. The first JSONException stops the loop, and the
				// picklists added so far are still sent.
				attributes.put(picklist.getName(), picklist.getDefaultValue());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// compress the data
		byte[] blob = Utils.gzipCompress(attributes.toString());
		
		int statusCode = -1;
		requestHeader.clear();
		requestHeader.put("request", "request_domain");
		requestHeader.put("id", layoutName);
		if (session instanceof ServerClient)
		{
			statusCode = ((ServerClient)session).send(requestHeader, blob);
		}
		else if (session instanceof SyncServer)
		{
			statusCode = ((SyncServer)session).send(requestHeader, userName, blob);
		}
		
		// Only a failed send is handled here; a success waits for the peer's domain list.
		if (statusCode != 200)
		{
			Logger.log(1, TAG, "Request Domain Offline for " + layoutName + " failed with status code " + statusCode);
			AnalyticsEvents.logOfflineUpdate(context, false, System.currentTimeMillis() - startTime);
		}
		Logger.log(1, TAG, "requestDomainOffline() completed");
	}
}
