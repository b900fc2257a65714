package app.cache.location;

import app.network.Item;
import app.network.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Looks access points up in the archive that the query options name, on a worker thread of its
 * own, so that a slow archive holds the caller up no longer than the options allow: up to their
 * maximum time when the caller waits for the answer, their minimum time otherwise. Options that
 * name no archive find nothing. A stopped scanner finds nothing until started again.
 */
public final class Scanner {
	public final Logger log = Logger.getLogger(Scanner.class);
	public final QueryOptions options;
	public final CellTable table;
	public ExecutorService worker;
	public boolean stopped;

	public Scanner(CellKey key, QueryOptions options) {
		this.options = options;
		this.table = new CellTable(key);
		if (options.getName() != null && options.getName().length() > 0) {
			table.add(0, options.getName());
		}
	}

	public synchronized void start() {
		stopped = false;
	}

	public synchronized void stop() {
		stopped = true;
	}

	/** Stops the worker and waits for it to end. */
	public void cancel() throws InterruptedException {
		ExecutorService running;
		synchronized (this) {
			stopped = true;
			running = worker;
			worker = null;
		}
		if (running != null) {
			running.shutdownNow();
			running.awaitTermination(options.getMaxTime(), TimeUnit.MILLISECONDS);
		}
	}

	public void scan(EntryGroup group, List<Signature> list, boolean wait) {
		ExecutorService running;
		synchronized (this) {
			if (stopped || table.candidates.isEmpty()) {
				return;
			}
			if (worker == null) {
				worker = Executors.newSingleThreadExecutor();
			}
			running = worker;
		}
		final List<Item> items = new ArrayList<Item>(group.getPrimary());
		Future<List<Signature>> answer = running.submit(new Callable<List<Signature>>() {
			@Override
			public List<Signature> call() {
				List<Signature> found = new ArrayList<Signature>();
				table.query(items, found, new ArrayList<Session>(), true);
				return found;
			}
		});
		try {
			list.addAll(answer.get(wait ? options.getMaxTime() : options.getMinTime(), TimeUnit.MILLISECONDS));
		}
		catch (InterruptedException e) {
			answer.cancel(true);
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			answer.cancel(true);
			log.debugThrowable(options.getName(), e);
		}
	}
}
