package app.cache.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.network.CellLocationTracker;
import app.network.CellRecord;
import app.network.CollectionUtils;
import app.network.Context2;
import app.network.ContextProvider;
import app.network.Dispatcher;
import app.network.Item;
import app.network.Logger;
import app.network.MacAddress;
import app.network.Pair;
import app.network.QueryRecord;
import com.fenbetia.SourceUnavailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The positioning client. Asked for updates, it scans the Wi-Fi access points and the cells in
 * reach once per period on a thread of its own, works out their position from the offline
 * archives among the app's files (those that start with "WPS2", see MappedArchive) and hands the
 * caller each fix or, when there is none, the outcome. It goes on until the caller answers
 * STOPPED (or, given a count above 0, until that many fixes went out), then resets the caller.
 */
public class BaseLocationManager implements Solver, Limits {
	public final Logger log = Logger.getLogger(BaseLocationManager.class);
	public final ContextProvider context;
	public PositionSession session;
	public CellKey sessionKey;
	public QueryOptions sessionOptions;
	public Context2 lastFixTime;

	public BaseLocationManager(ContextProvider context) {
		this.context = context;
	}

	public void requestUpdates(final CellKey key, UpdateMode mode, final long period, final int count,
			final TrackerFactory callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runUpdates(key, period, count, callback);
			}
		}, BaseLocationManager.class.getSimpleName()).start();
	}

	public final void runUpdates(CellKey key, long period, int count, TrackerFactory callback) {
		Dispatcher cells = new CellLocationTracker(context);
		try {
			cells.open();
		}
		catch (SourceUnavailableException e) {
			log.debugThrowable(cells.getName(), e);
			cells = null;
		}
		try {
			int delivered = 0;
			RowFlags answer = RowFlags.RUNNING;
			while (answer == RowFlags.RUNNING) {
				ArrayList<CellRecord> heard = new ArrayList<CellRecord>();
				if (cells != null && cells.isActive()) {
					cells.dispatch(heard);
					Collections.sort(heard);
					CollectionUtils.removeDuplicates(heard, ScoreMapper.COMPARATOR);
				}
				EntryGroup group = new EntryGroup(scanAccessPoints(), heard, null);
				Pair<RequestKey, FetchPayload> result = solve(key, QueryOptions.DEFAULT, group);
				if (result.first == RequestKey.FOUND) {
					answer = callback.onFix(toLocationFix(result.second, group));
					if (count > 0 && ++delivered >= count) {
						break;
					}
				}
				else {
					answer = callback.onNoFix(result.first);
				}
				if (answer == RowFlags.RUNNING) {
					Thread.sleep(period);
				}
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		finally {
			if (cells != null) {
				cells.close();
			}
			callback.reset();
		}
	}

	@Override
	public synchronized Pair<RequestKey, FetchPayload> solve(CellKey key, QueryOptions options, EntryGroup group) {
		if (session == null || !key.equals(sessionKey) || !options.equals(sessionOptions)) {
			session = new PositionSession(key, archives(), options, this, new EstimatorConfig(true, false));
			sessionKey = key;
			sessionOptions = options;
			session.start();
		}
		Pair<RequestKey, FetchPayload> result = session.resolve(group, Collections.<QueryRecord>emptyList());
		if (result.first == RequestKey.FOUND) {
			session.applyFix(result.second);
			lastFixTime = result.second.getTime();
		}
		return result;
	}

	/** Close mode while the last fix is recent. */
	@Override
	public synchronized boolean limitFor(Context2 now) {
		return lastFixTime != null && lastFixTime.ageAt(now) <= Clock.maxFixAgeMillis();
	}

	/** The access points of the latest Wi-Fi scan (a new one is asked for), by MAC address. */
	public ArrayList<Item> scanAccessPoints() {
		ArrayList<Item> items = new ArrayList<Item>();
		WifiManager wifi = (WifiManager) context.getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return items;
		}
		try {
			wifi.startScan();
			for (ScanResult result : wifi.getScanResults()) {
				if (result.BSSID != null) {
					items.add(new Item(new MacAddress(result.BSSID), result.level, new Context2(result.timestamp / 1000)));
				}
			}
		}
		catch (SecurityException e) {
			log.debugThrowable(WifiManager.class.getSimpleName(), e);
		}
		Collections.sort(items);
		CollectionUtils.removeDuplicates(items, app.network.Limits.COMPARATOR);
		return items;
	}

	/** The app's files that are positioning archives, by path. */
	public List<String> archives() {
		List<String> paths = new ArrayList<String>();
		File[] files = context.getContext().getFilesDir().listFiles();
		if (files == null) {
			return paths;
		}
		for (File file : files) {
			byte[] head = new byte[4];
			if (!file.isFile()) {
				continue;
			}
			try (FileInputStream in = new FileInputStream(file)) {
				if (in.read(head) == 4 && head[0] == 'W' && head[1] == 'P' && head[2] == 'S' && head[3] == '2') {
					paths.add(file.getPath());
				}
			}
			catch (IOException e) {
				log.debugThrowable(file.getPath(), e);
			}
		}
		Collections.sort(paths);
		return paths;
	}

	/** The fix as handed to the caller: no speed is -1, no altitude is not a number. */
	public static LocationFix toLocationFix(FetchPayload position, EntryGroup group) {
		return new LocationFix(position.getLatitude(), position.getLongitude(),
				position.hasTime() ? position.time : System.currentTimeMillis(), position.getSourceCount(),
				position.getAccuracy(), 0, position.hasSpeed() ? position.getSpeed() : -1, Double.NaN, null, group);
	}
}
