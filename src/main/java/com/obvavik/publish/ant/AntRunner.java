package com.obvavik.publish.ant;

import com.obvavik.publish.exceptions.BuildCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs Ant targets; the working folder is deleted and recreated on initialisation.
 */
public final class AntRunner {

  /**
   * The Ant build project.
   */
  private Project project = new Project();

  public void addListener(BuildListener listener) {
    this.project.addBuildListener(listener);
  }

  /**
   * Set the base build file used by Ant.
   * 
   * <p>If no buildFile is specified, the default 'build.xml' file is used.
   * 
   * @param buildFile <code>null</code> if the default 'build.xml' file
   * @param baseDir   the base directory where run the build
   * @param inputs
   * 
   * @throws BuildException if the build file is invalid.
   */
  @SuppressWarnings("null")
  public void init(String buildFile, String baseDir, Map<String, String> inputs) throws BuildException {
    // Must run before configureProject so the project is initialised before the build file is
    // read.
    this.project.init();
    // check configuration
    File buildfile = new File(buildFile == null ? "build.xml" : buildFile);
    // A missing path or a directory is rejected with a BuildException.
    if ((buildfile.exists()) && (buildfile.isFile())) {
      // set the base directory
      String dir = baseDir;
      if (dir == null) {
        try {
          // Without a baseDir the build file's folder is used. The canonical path falls back to
          // the absolute path if resolving it fails.
          dir = buildfile.getAbsoluteFile().getParentFile().getCanonicalPath();
        } catch (IOException ex) {
          dir = buildfile.getAbsoluteFile().getParentFile().getAbsolutePath();
        }
      }
      try {
        this.project.setBasedir(dir);
      } catch (BuildException ex) {
        throw new BuildException("The given basedir doesn't exist, or isn't a directory.", ex);
      }
      try {
        ProjectHelper.configureProject(this.project, buildfile);
      } catch (BuildException ex) {
        throw new BuildException("Configuration file " + buildfile + " cannot be read: " + ex.getMessage(), ex);
      }
      // create the working folder and delete if exists.
      String workingFolder = this.project.getProperty("ps-working");
      if (workingFolder != null) {
        File working = new File(workingFolder);
        if (working.exists()) {
          try {
            FileUtils.deleteDirectory(working);
          } catch (IOException ex) {
            this.project.log("Failed to delete working folder: "+ex.getMessage(), Project.MSG_WARN);
          }
        }
        working.mkdirs();
        if (!working.exists()) {
          this.project.log("Failed to create working folder", Project.MSG_WARN);
        }
      } else {
        this.project.log("Working folder not found!", Project.MSG_WARN);
      }
     
    } else {
      throw new BuildException("Configuration file " + buildfile + " is invalid.");
    }
  }

  /**
   * Set custom properties for the processing
   * 
   * @param properties
   * @param overridable
   */
  public void setProperties(Map<String, String> properties, boolean overridable) {
    if (properties == null) {
      return;
    }
    // Only names starting with "ps-" are passed on. "ps-param-x" becomes "ps.param.x", while other
    // "ps-" names keep their hyphens.
    Iterator<String> iter = properties.keySet().iterator();
    while (iter.hasNext()) {
      String propertyName = iter.next();
      String propertyValue = properties.get(propertyName);
      // check if this is a ObvaVik specific property
      if (propertyName.startsWith("ps-")) {
        // replace with dot notation for shorter xpath
        if (propertyName.startsWith("ps-param-")) {
          propertyName = propertyName.replaceFirst("ps-param-", "ps.param.");
        }
        // User properties cannot be overridden from within the build file, while plain properties
        // can.
        if (overridable)
          this.project.setProperty(propertyName, propertyValue);
        else
          this.project.setUserProperty(propertyName, propertyValue);
      }
    }
  }
  
  /**
   * Run the given target, or the default target if <code>null</code>.
   * 
   * @param target
   * @throws BuildException
   */
  @SuppressWarnings("null")
  public void runTarget(String target) {
    try {
      this.project.executeTarget(target == null? this.project.getDefaultTarget() : target);
    
    // Manage our exceptions
    } catch (ThreadDeath cancelled) {
      throw new BuildCancelledException();
    } catch (BuildCancelledException cancelled) {
      throw cancelled;
    } catch (BuildException ex) {
      if ("java.lang.ThreadDeath".equals(ex.getMessage())) {
        throw new BuildCancelledException();
      } else {
        throw ex;
      }
    } catch (Throwable ex) {
      if (ex.getCause() instanceof ThreadDeath) {
        throw new BuildCancelledException();
      } else {
        // Anything else is wrapped, so callers only see BuildException or BuildCancelledException.
        throw new BuildException("Unknown error", ex);
      }
    }
  }
  
  public void destroy() {
    // After this, every other method fails with a NullPointerException.
    this.project = null;
  }
  
}
