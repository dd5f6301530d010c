package com.obvavik.publish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class managing the list of publish threads.
 */
public final class PublishThreadList {

  // attributes
  //-----------------------------------------------------

  /**
   * The list of publish threads.
   */
  private Map<String, PublishThread> threads = new ConcurrentHashMap<String, PublishThread>();

  /**
   * The list of current working folders.
   */
  private Map<String, String> workingfolders = new ConcurrentHashMap<String, String>();

  /**
   * The list of publish keys..
   */
  private Map<String, String> ids = new ConcurrentHashMap<String, String>();

  // methods
  //-----------------------------------------------------

  /**
   * Adds a new Publish Thread to the list
   *
   * @param processID   the id of the thread
   * @param processKey  the publish key of the thread
   * @param pthread     the publish thread
   * @param workingfolder the working folder used by the publish thread
   */
  public void add(String processID, String processKey, PublishThread pthread, String workingfolder) {
    // There are three maps: key to id, id to thread, and id to working folder. ConcurrentHashMap
    // rejects nulls, so all four arguments must be non-null. Reusing a key replaces only its id
    // mapping.
    this.ids.put(processKey, processID);
    this.threads.put(processID, pthread);
    this.workingfolders.put(processID, workingfolder);
  }

  /**
   * @return the current ids of the publish thread.
   */
  public List<String> getIDs() {
    // This is a snapshot copy, with one id per key.
    return new ArrayList<String>(this.ids.values());
  }

  /**
   * Returns the publish thread indentified with the given id.
   *
   * @param id The id of the process
   * @return the publish thread
   */
  public PublishThread getWithID(String id) {
    // ConcurrentHashMap.get throws on a null key, hence the guard.
    if (id != null) {
      return this.threads.get(id);
    } else {
      return null;
    }
  }

  /**
   * Indicates if the list of publish threads contains a working folder.
   *
   * @param folder the working folder (as an absolute path)
   * @return <code>true</code> if the publish thread list currently handle this working folder
   *         <code>false</code> otherwise.
   */
  public boolean hasWorkingFolder(String folder) {
    // A linear scan with exact string equality.
    return this.workingfolders.values().contains(folder);
  }

  /**
   * Returns the publish thread indentified with the given key.
   *
   * @param key The publish key of the process
   * @return the publish thread
   */
  public PublishThread getWithKey(String key) {
    // An unknown key gives a null id, and so a null result.
    return this.getWithID(this.ids.get(key));
  }

  /**
   * Removes a Publish Thread from the list
   *
   * @param key     the publish key of the thread
   */
  public PublishThread removeWithKey(String key) {
    String id = this.ids.remove(key);
    if (id != null){
      this.workingfolders.remove(id);
      return this.threads.remove(id);
    }
    return null;
  }

  /**
   * Removes a Publish Thread from the list
   *
   * @param id     the id of the thread
   */
  public PublishThread removeWithID(String id) {
    // The reverse lookup is a linear scan that stops at the first key mapped to this id.
    if (id != null) {
      //We remove the thread from the keys first
      String key = null;
      Set<String> keys = this.ids.keySet();
      for (String akey : keys) {
        if (id.equals(this.ids.get(akey))) {
          key = akey;
          break;
        }
      }
      if (key != null) {
        this.ids.remove(key);
      }
      //We remove the thread from the ids and the working folders
      this.workingfolders.remove(id);
      return this.threads.remove(id);
    }
    return null;
  }


  /**
   * True only when the key maps to an id that still has a thread entry.
   */
  public boolean hasKey(String key) {
    String id = this.ids.get(key);
    return this.getWithID(id) != null;
  }

}
