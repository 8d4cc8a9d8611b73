/*
 * Appends byte buffers to "<dir><base>.log", holding an exclusive lock on the first byte of a
 * companion ".lck" file around each write so processes sharing the file don't interleave. Before
 * writing, a file that has reached maxFileSize is rotated: numbered backups shift up, the current
 * file is copied to ".1.log" and then truncated in place. Errors are logged and swallowed, so
 * write never throws; if opening failed, the next write tries to open again.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.logging.Logger;

class SecureLogFile {

  private String logDir;
  private int maxFileSize;
  private int maxBackups;
  private String baseName;
  private FileOutputStream out;
  private FileOutputStream lockStream;

  private Logger log = LogConfig.getLogger("blpapi.secureLog");

  public SecureLogFile(String  baseName,
          String  dir,
          int         maxFileSize,
          int         maxBackups) {
    this.logDir = dir;
    this.maxFileSize = maxFileSize;
    this.maxBackups = maxBackups;
    // Slashes become underscores, e.g. "a/b" gives "a_b", so the name cannot point into a
    // subdirectory of logDir.
    this.baseName = baseName.replace('/', '_');

    open();
  }

  public void write(byte[] buf) {

    if (out == null) {
      open();
    }
    if (out == null) {
      return;
    }

    FileLock lock;
    try {
      // Blocks until no other process holds the range, so the size check, rotation and write run
      // as one step across processes.
      lock = lockStream.getChannel().lock(0, 1, false);
    } catch (IOException e) {
      log.severe(e.toString());
      return;
    }

    try {
      if (out == null) {
        return;
      }

      // Rotation is checked before writing, so a file can exceed the limit by up to one buffer:
      // with 100 as limit, 90 bytes plus a 30-byte buffer leave 120, and the next write rotates
      // first.
      if (isFull()) {
        if (!rotate()) return;
      }

      out.write(buf);
      out.flush();
    } catch (Exception e) {
      log.severe(e.toString());
    } finally{
      try {
        lock.release();
      } catch (IOException e) {
        log.severe(e.toString());
      }
    }
  }

  private void open() {
    try {
      out = new FileOutputStream(logFilePath(0), true);
    } catch (Exception e) {
      log.severe(e.toString());
      return;
    }

    try {
      lockStream = new FileOutputStream(logFilePath(0) + ".lck", true);
    } catch (Exception e) {
      log.severe(e.toString());
      try {
        // Without a lock file no write can proceed, so the log stream is closed and out nulled,
        // making write retry open later.
        out.close();
      } catch (IOException e2) {
      }
      out = null;
    }
  }

  /**
   * Index 0 gives "base.log", index 2 gives "base.2.log".
   */
  private String logFilePath(int num) {
    if (num == 0) {
      return logDir + baseName + ".log";
    }
    else {
      return logDir + baseName + '.' + num + ".log";
    }
  }

  private boolean isFull() {
    try {
      return out.getChannel().size() >= maxFileSize;
    } catch (IOException e) {
      log.severe(e.toString());
      // A size that cannot be read counts as not full, so the write goes ahead without rotating.
      return false;
    }
  }

  private void copyFile(String fromFile, String toFile) {

    FileChannel in = null, out = null;
    try {
      in = new FileInputStream(fromFile).getChannel();
      out = new FileOutputStream(toFile).getChannel();
      in.transferTo(0, in.size(), out);
    } catch (Exception e) {
      log.severe(e.toString());
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private void renameFile(String fromFile, String toFile) {

    File fFrom = new File(fromFile);
    File fTo   = new File(toFile);
    try {
      // The target is deleted first because File.renameTo may fail when it already exists.
      fTo.delete();
      fFrom.renameTo(fTo);
    } catch (Exception e) {
      log.severe(e.toString());
    }
  }

  private boolean rotate() {
    ArrayList<Integer> vFileNums = new ArrayList<Integer>();
    int f;
    // Collects consecutive existing indices from 0, stopping at the first gap and never checking
    // index maxBackups or above.
    for (f = 0; f < maxBackups; f++) {
      try {
        if (!new File(this.logFilePath(f)).exists()) {
          break;
        }

        vFileNums.add(Integer.valueOf(f));
      } catch (Exception e) {
        log.severe(e.toString());
      }
    }

    // Shift every file up by one; the current file is copied rather than
    // renamed, since it stays open and is truncated afterwards

    for (f = vFileNums.size() - 1; f >= 0; f--) {
      try {
        // Highest first so each target is free: with maxBackups 3 and .log, .1.log, .2.log
        // present, .2 replaces .3, .1 becomes .2, then .log is copied to .1; with maxBackups 0
        // nothing is kept.
        int n = vFileNums.get(f);
        if (n != 0) {
          renameFile(logFilePath(n), logFilePath(n+1));
        }
        else {
          copyFile(logFilePath(n), logFilePath(n+1));
        }
      } catch (Exception e) {
        log.severe(e.toString());
      }
    }

    try {
      // Returning false makes write skip this buffer.
      out.getChannel().truncate(0);                        // truncate the file
      return true;
    } catch (Exception e) {
      log.severe(e.toString());
      return false;
    }
  }
}
