package tcc.webfw.session;

import java.io.File;

/**
 * Scans a local session persistence directory for any expired files. Files will
 * expire based on how long ago they were last modified. There are three params:
 * - the directory to watch. - the lifetime (in minutes) of a user session -
 * the sleep interval (in minutes) between scans
 * 
 * The scan repeats until the process is stopped. The Java class has to be run
 * with the app server classpath.
 */
public class SessionReaperThread extends Thread {

	private static long maxSessionLifetime;

	private static long sleep;

	private static String persistDir;

	/**
	 * Arguments are directory, lifetime in minutes and sleep in minutes. A non-numeric value
	 * throws before the thread starts.
	 */
	public static void main(String[] args) {

		if (args.length < 3) {
			System.out
					.println("USAGE: "
							+ "WebMan.fw.session.SessionReaperThread [SESSION DIRECTORY] [SESSION LIFETIME {minutes)] [SLEEP INTERVAL {minutes}]");
			return;
		}

		persistDir = args[0];
		maxSessionLifetime = Long.parseLong(args[1]);
		sleep = Long.parseLong(args[2]);
		(new SessionReaperThread()).start();
	}

	public void run() {
		while (true) {
			if (persistDir != null) {
				// Go through each of the subdirectories, attempt to reap
				File root = new File(persistDir);
				File[] servers = root.listFiles();

				// Expects root/host/session folders, the layout that getDirectoryPath builds.
				for (int i = 0; servers != null && i < servers.length; i++) {
					File[] sessions = servers[i].listFiles();
					// Go through all of those directories to reap sessions
					try {
						// A plain file at host level gives null here. The exception is caught and
						// that entry is skipped.
						for (int j = 0; j < sessions.length; j++) {
							// Example: a lifetime of 30 gives 1,800,000 ms. A folder older than
							// that by its newest change is removed.
							if ((lastModified(sessions[j]) + maxSessionLifetime * 60000L) < System
									.currentTimeMillis()) {
								File[] files = sessions[j].listFiles();
								if (files != null) {
									for (int k = 0; k < files.length; k++) {
										System.out
												.println("SESSION REAPER: REMOVING SESSION "
														+ files[k]);
										files[k].delete();
									}
								}
								sessions[j].delete();
							}
						}
					} catch (Throwable t) {
						System.out.println(t.getMessage());
					}
				}
			}

			try {
				// Example: a sleep of 5 gives 300,000 ms. An interruption is ignored and scanning
				// continues.
				sleep(sleep * 60000L);
			} catch (Throwable t) {
			}
		}

	}

	/**
	 * The latest change to the session folder or to a file in it, since a file rewritten in place
	 * leaves the folder's own time unchanged.
	 */
	private static long lastModified(File session) {
		long last = session.lastModified();
		File[] files = session.listFiles();
		for (int k = 0; files != null && k < files.length; k++) {
			last = Math.max(last, files[k].lastModified());
		}
		return last;
	}

}
