/*
 * Detects when a thread folder is ready to run by debouncing file system events. processEvents
 * records the time of the latest relevant event for each folder in changing. Once a folder has
 * been quiet for 500 ms and holds all three required files, it is appended to changedPaths for
 * another thread to take. register adds watch keys for the root and, when recursive, for every
 * folder below it, including folders created later.
 */
package gr.welbevex.ailab.RDFizer;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Watches a folder of thread folders. A thread folder goes to changedPaths once its Template.q,
 * vars.lst and input.src are all present and have stopped changing for half a second; other files
 * in it, such as its output.ttl, are not watched.
 */
public class WatchDir {
	private static final String[] threadFiles = { "Template.q", "vars.lst", "input.src" };
	private final WatchService watcher;
	/**
	 * Maps each watch key back to its folder, since events carry only names relative to it.
	 */
	private final HashMap<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
	/**
	 * Maps each folder to the time of its last event; only the most recent time counts.
	 */
	private final HashMap<Path, Long> changing = new HashMap<Path, Long>();
	private final boolean recursive;
	/**
	 * A concurrent deque, because another thread consumes it while this loop adds to it.
	 */
	public final ConcurrentLinkedDeque<Path> changedPaths = new ConcurrentLinkedDeque<Path>();

	public WatchDir(Path dir, boolean recursive) throws IOException {
		this.watcher = dir.getFileSystem().newWatchService();
		this.recursive = recursive;
		register(dir);
	}

	private void register(Path dir) throws IOException {
		// Try-with-resources closes the Files.walk stream, releasing its directory handles.
		try (Stream<Path> dirs = recursive ? Files.walk(dir) : Stream.of(dir)) {
			for (Iterator<Path> it = dirs.filter(Files::isDirectory).iterator(); it.hasNext();) {
				Path d = it.next();
				keys.put(d.register(watcher, ENTRY_CREATE, ENTRY_MODIFY), d);
			}
		}
	}

	/**
	 * Watches until the thread is interrupted.
	 */
	public void processEvents() throws IOException, InterruptedException {
		while (true) {
			// Polls with a timeout instead of blocking, so quiet folders are still checked about
			// every 100 ms.
			WatchKey key = watcher.poll(100, TimeUnit.MILLISECONDS);
			if (key != null) {
				Path dir = keys.get(key);
				for (WatchEvent<?> event : key.pollEvents()) {
					// An overflow event may carry no context.
					if (event.context() == null)
						continue;
					Path child = dir.resolve((Path) event.context());
					// A new or changed subfolder is itself a candidate, timed from now.
					if (Files.isDirectory(child)) {
						if (recursive && event.kind() == ENTRY_CREATE)
							register(child);
						changing.put(child, System.currentTimeMillis());
					} else if (isThreadFile(child))
						changing.put(dir, System.currentTimeMillis());
				}
				// A key must be reset to receive further events; a key that cannot be reset, such
				// as a deleted folder's, is dropped.
				if (!key.reset())
					keys.remove(key);
			}
			for (Iterator<Map.Entry<Path, Long>> it = changing.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Path, Long> e = it.next();
				// Example: with the last event at t=1000 ms, the folder keeps waiting at t=1300
				// and is checked at t=1500 or later.
				if (System.currentTimeMillis() - e.getValue() < 500)
					continue;
				it.remove();
				// An incomplete folder is dropped, not retried, until a later event adds it back.
				if (isComplete(e.getKey()))
					changedPaths.add(e.getKey());
			}
		}
	}

	private static boolean isThreadFile(Path p) {
		for (String f : threadFiles)
			if (p.getFileName().toString().equals(f))
				return true;
		return false;
	}

	private static boolean isComplete(Path dir) {
		for (String f : threadFiles)
			if (!new File(dir.toFile(), f).isFile())
				return false;
		return true;
	}
}
