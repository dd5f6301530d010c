package com.obvavik.publish.utils;

import com.obvavik.publish.PublishManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.GlobalSettings;

/**
 * Cleans up the unused working files.
 *
 */
public final class FilesCleanerThread implements Runnable {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /**
   * How long the thread sleeps (30 minutes)
   */
  private static final long SLEEP_DELAY = 30 * 60 * 1000L;

  /**
   * The executor which executes each cleaner
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {

    // Threads are named "files-cleaner-1", "files-cleaner-2", and so on. The pool of two matches
    // the two cleaners.
    private int counter = 1;

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, new StringBuilder("files-cleaner-").append(this.counter++).toString());
    }
  });

  /**
   * The files cleaner by name
   */
  private static final Map<String, FilesCleanerThread> CLEANERS = new HashMap<String, FilesCleanerThread>();

  // ------------------------------------------------------------------------------------------

  /**
   * The files cleaner we use
   */
  private final FilesCleaner cleaner;

  /**
   * When the last clean up was
   */
  private long lastCleanUpDate = -1;

  /**
   * Whether the thread should stop
   */
  private boolean shouldStop = false;

  /**
   * Private constructor.
   */
  private FilesCleanerThread(FilesCleaner thecleaner) {
    this.cleaner = thecleaner;
  }

  /**
   * Runs the files cleaner periodically.
   */
  @Override
  public void run() {
    // The first clean happens only after the first 30-minute sleep. After that the check runs
    // every 30 minutes and cleans when the last clean is over 24 hours old. The initial value of
    // -1 makes the first check pass.
    while (!this.shouldStop) {
      try {
        Thread.sleep(SLEEP_DELAY);
      } catch (InterruptedException ex) {
        // An interrupt after the stop flag is set is the normal shutdown path, so it is not
        // logged.
        if (!this.shouldStop)
          LOGGER.error("Files cleaner thread was interrupted", ex);
        return;
      }
      // run the cleaner every 24 hours (or if never run yet)
      if (this.lastCleanUpDate < twentyFourHoursAgo()) {
        this.cleaner.clean();
        this.lastCleanUpDate = System.currentTimeMillis();
      }
    }
  }

  /**
   * Initialise the session files cleaner thread and starts it.
   */
  public static void startSessionFilesCleaner() {
    startFilesCleaner("session", new SessionFilesCleaner());
  }

  /**
   * Initialise the working files cleaner thread and starts it.
   */
  public static void startWorkingFilesCleaner() {
    startFilesCleaner("working", new WorkingFilesCleaner());
  }

  /**
   * @param name the cleaner key
   * @param cleaner the cleaner to use
   */
  private static void startFilesCleaner(String name, FilesCleaner cleaner) {
    // Only one thread runs per name; a repeated start with the same name does nothing.
    if (!CLEANERS.containsKey(name)) {
      FilesCleanerThread thread = new FilesCleanerThread(cleaner);
      EXECUTOR.execute(thread);
      CLEANERS.put(name, thread);
    }
  }

  /**
   * Stop all files cleaner.
   */
  public static void stopAllFilesCleaner() {
    for (String key : CLEANERS.keySet()) {
      CLEANERS.get(key).shouldStop = true;
    }
    // shutdownNow interrupts the sleeping threads, so they exit at once instead of after up to 30
    // minutes. CLEANERS keeps its entries, so a later start call does nothing.
    EXECUTOR.shutdownNow();
  }

  /**
   * Returns a System.currentTimeMillis() value corresponding to 12 hours ago.
   *
   * @return a System.currentTimeMillis() value
   */
  private static final long twelveHoursAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.HOUR, -12);
    return now.getTimeInMillis();
  }

  /**
   * Returns a System.currentTimeMillis() value corresponding to 24 hours ago.
   *
   * @return a System.currentTimeMillis() value
   */
  private static final long twentyFourHoursAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.HOUR, -24);
    return now.getTimeInMillis();
  }

  /**
   * Returns a System.currentTimeMillis() value corresponding to 3 days ago.
   *
   * @return a System.currentTimeMillis() value
   */
  private static final long threeDaysAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.DAY_OF_MONTH, -3);
    return now.getTimeInMillis();
  }

  /**
   * Build a file filter on the last modified date
   *
   * @param limit the date limit
   *
   * @return the file filter
   */
  private static final FileFilter buildFileFilter(final long limit) {
    return new FileFilter() {
      @Override
      public boolean accept(File file) {
        // Accepts files older than the limit and every directory whatever its date, so the
        // recursion reaches all subfolders.
        if (file.isFile()) {
          if (file.lastModified() < limit)
            return true;
          else
            return false;
        } else
          return file.isDirectory();
      }
    };
  }


  /**
   * Files cleaner interface.
   */
  private static interface FilesCleaner {
    /** Implementations should clean something.. */
    void clean();
  }

  /**
   * Cleans up unused working files after 3 days.
   */
  private static class WorkingFilesCleaner implements FilesCleaner {

    /**
     * The root folder where the working files are located.
     */
    private final File root = new File(GlobalSettings.getRepository(), "working");

    /**
     * Filter, built at each clean: files not modified for the 3 days before it should be deleted.
     */
    private FileFilter filter;

    /**
     * Default constructor.
     */
    public WorkingFilesCleaner() {
    }

    /**
     * Runs the files cleaner.
     */
    @Override
    public void clean() {
      this.filter = buildFileFilter(threeDaysAgo());
      clean(this.root, null);
    }

    /**
     * Clean the folder.
     *
     */
    private boolean clean(File folder, File parentValidWorkingFolder) {
      // A missing folder counts as cleaned.
      if (!folder.exists())
        return true;

      PublishManager pm = PublishManager.getInstance();
      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null) {
        for (File f : toClean) {
          // Inside a working folder, the use check is repeated before each entry. If the folder is
          // in use, false is returned up the whole recursion and the rest of this pass stops.
          if (parentValidWorkingFolder != null) {
            // safety: if we have a 'parent' working folder,
            //         still we need to check if the folder is being used
            //         before we clean it...
            if (pm.isWorkingFolderInUse(parentValidWorkingFolder)) {
              return false;
            }
            if (f.isFile())
              f.delete();
            else if (!clean(f, parentValidWorkingFolder))
              return false;
          } else if(isValidWorkingFolder(f)) {
            // A folder named ps-upload, ps-group, ps-uri or ps-folder is the top of a working
            // folder. Its subtree is cleaned with that folder as the parent.
            if (pm.isWorkingFolderInUse(f)) {
              return false;
            }
            if (!clean(f, f))
              return false;
          } else if(f.isDirectory())
            if (!clean(f, null))
              return false;
        }
      }

      // Remove empty directories (meaning the working folder)
      String[] left = folder.list();
      // A folder is removed only when it is empty and it is, or lies within, a working folder.
      // Other empty folders are kept.
      File wf = parentValidWorkingFolder != null ? parentValidWorkingFolder : (isValidWorkingFolder(folder) ? folder : null);
      if (left != null && left.length == 0 && wf != null) {
        // Double check...
        if (pm.isWorkingFolderInUse(wf)) {
          return false;
        }
        folder.delete();
      }
      return true;
    }

    private boolean isValidWorkingFolder(File f) {
      if (f.isDirectory() &&
         ("ps-upload".equals(f.getName())  ||
          "ps-group".equals(f.getName())   ||
          "ps-uri".equals(f.getName())     ||
          "ps-folder".equals(f.getName())))
        return true;
      return false;
    }
  }

  /**
   * Cleans up unused session files after 12 hours.
   */
  private static class SessionFilesCleaner implements FilesCleaner {

    /**
     * The root folder where the session files are located.
     */
    private final File root = new File(GlobalSettings.getRepository().getParentFile(), "session");

    /**
     * Filter, built at each clean: files not modified for the 12 hours before it should be deleted.
     */
    private FileFilter filter;

    /**
     * Default constructor.
     */
    public SessionFilesCleaner() {
    }

    /**
     * Runs the files cleaner.
     */
    @Override
    public void clean() {
      // check that the session files exist
      if (!this.root.exists())
        return;
      this.filter = buildFileFilter(twelveHoursAgo());

      // Only directories directly under the session root are cleaned; loose files there are left
      // alone.
      File[] toClean = this.root.listFiles();
      if (toClean != null) {
        for (File dir : toClean) {
          if (dir.isDirectory())
            clean(dir);
        }
      }
    }

    /**
     * Clean the folder.
     *
     * @param folder the folder to clean
     */
    private void clean(File folder) {
      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null) {
        for (File f : toClean) {
          if (f.isFile())
            f.delete();
          else
            clean(f);
        }
      }
       // Remove empty directories
      String[] left = folder.list();
      // Any folder left empty is removed, including the top-level session folder itself.
      if (left != null && left.length == 0) {
        folder.delete();
      }
    }
  }

}
