package com.obvavik.publish;

import com.obvavik.publish.exceptions.AlreadyRunningException;
import com.topologi.diffx.xml.XMLStringWriter;
import com.weborganic.commons.util.Base64Coder;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used by the resource services to run publishing actions.
 * <P>
 * When an ant script is published, the resource service launches
 * a PublishThread which is responsible for running the ant file.
 * This same instance gives out the status of the publish thread when
 * requested.
 *
 * @see PublishThread
 */
public final class PublishManager {

  /**
   * The single instance of the publish manager
   */
  private static final PublishManager INSTANCE = new PublishManager();

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishManager.class);

  /**
   * The priority used by the publish threads - lower priority than default.
   **/
  private static final int THREAD_PRIORITY = Thread.NORM_PRIORITY - 1;

  /**
   * Publishing Threads currently in use by a resource service.
   */
  private static PublishThreadList threadsList = new PublishThreadList();

  /**
   * ThreadPool
   */
  private final ExecutorService threadPool;

  // constructor
  // -------------------------------------------------------------------------

  /**
   * Create a new publish manager.
   */
  private PublishManager() {
    // A cached pool creates threads on demand and reuses idle ones, so the number of jobs running
    // at once is not bounded here.
    this.threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          // Every publish thread runs at THREAD_PRIORITY, NORM_PRIORITY (5) minus one, so 4, so
          // that jobs yield to request threads.
          Thread t = new Thread(r, "Publishing Thread with priority of "+THREAD_PRIORITY);
          t.setPriority(THREAD_PRIORITY);
          return t;
        }
      }
    );
  }

  // queries
  // -------------------------------------------------------------------------

  public static PublishManager getInstance() {
    return INSTANCE;
  }

  // publish
  // -------------------------------------------------------------------------

  public synchronized void publish(String id, File script, String target, String level, Map<String,String> properties) throws AlreadyRunningException {
    // catch nulls
    if (script == null || !script.exists() || !script.isFile()) throw new IllegalArgumentException("Invalid publish script");

    // get the current thread
    String key = buildPublishKey(properties);
    // hasKey is true only while the key still resolves to a stored thread. A finished job under
    // the same key is replaced; an unfinished one blocks the new publish. A check may remove a
    // finished job between hasKey and getWithKey, so the thread may be null.
    if (PublishManager.threadsList.hasKey(key)){
      PublishThread t = PublishManager.threadsList.getWithKey(key);
      // if the thread is currently running, throw an exception
      if (t != null && !t.isFinished()) {
        // get the current status
        String messages = t.getMessages(true);
        // The messages are read in peek mode, so the running job's queue is not drained by this
        // check.
        MessagesParser handler = new MessagesParser();
        try {
          // create a local handler to extract the status & message
          XMLUtils.parse(handler, new StringReader(messages) , false);
        } catch (BerliozException ex) {
          // If the status cannot be read, the publish is still refused, but without any job
          // details.
          LOGGER.error("Failed to parse publish job messages: {}", ex);
          throw new AlreadyRunningException(null, null, null);
        }
        // throw exception containing the status
        throw new AlreadyRunningException(handler.jobid, handler.status, handler.lastMessage);
      }
      // other wise remove the old one
      PublishManager.threadsList.removeWithKey(key);
    }

    // now publish the document
    PublishThread thread = new PublishThread(id, script, target, properties);
    // set the log level of the publishing thread
    thread.setLogLevel(level);
    // start publishing!!!
    this.threadPool.execute(thread);
    // store the current publish thread for future reference

    PublishManager.threadsList.add(id, key, thread, getWorkingFolderRoot(properties));
  }

  /**
   * Returns the root folder of the working folder
   *
   * @param properties the ant system properties
   *
   * @return the root of the current working folder
   */
  private String getWorkingFolderRoot(Map<String,String> properties) {
    // properties must not be null; the result is null when "ps-working" is absent.
    String root = properties.get("ps-working");
    // Cuts the path after the first ps-upload, ps-folder, ps-uri or ps-group segment, with either
    // separator. For example "/data/ps-folder/abc/def" becomes "/data/ps-folder". A path without
    // such a segment is returned unchanged.
    return (root == null)? null : root.replaceAll("((/|\\\\)ps-(upload|folder|uri|group))(/|\\\\).*?$", "$1");
  }

  /**
   * Returns <code>true</code> if there is a working folder being used.
   *
   * @param folder    The folder as a file.
   *
   * @return <code>true</code> if the folder is currently being used;
   *         <code>false</code> otherwise.
   */
  public boolean isWorkingFolderInUse(File folder) {
    // This is an exact string match against the stored roots, so a subfolder of a working root is
    // not reported as in use.
    return PublishManager.threadsList.hasWorkingFolder(folder.getAbsolutePath());
  }

  // status queries
  // -------------------------------------------------------------------------

  /**
   * Cancel publishing the specified document Id.
   * <p>Attempting to cancel a non-existent publishing job will have no affect.
   * The ability to gracefully stop a publishing job depends on the script being
   * run.
   *
   * @param processID the ID of the publishing process to be cancelled.
   */
  public void cancel(String processID) {
    // A null or unknown id does nothing. Cancelling only sets a flag, and the script stops at its
    // next Ant event.
    PublishThread thread = PublishManager.threadsList.getWithID(processID);
    if (thread != null) {
      thread.cancel();
    }
  }

  /**
   * Cancel publishing the specified document Id.
   * <p>Attempting to cancel a non-existent publishing job will have no affect.
   * The ability to gracefully stop a publisheing job depends on the script being
   * run.
   *
   * @param properties Proterties needed for identifying the publishing job to cancel
   */
  public void cancel(Map<String, String> properties) {
    // The key is derived exactly as in publish, so the same ps-* properties must be supplied.
    PublishThread thread = PublishManager.threadsList.getWithKey(buildPublishKey(properties));
    if (thread != null) {
      thread.cancel();
    }
  }

  /**
   * Returns a map containing the current publishing status for the specified order id.
   *
   * <p>An empty map is returned when no status are found.
   *
   * @param processIDs   a list of current publishing order ids.
   *
   * @return a map containing the current publishing status for the order id.
   */
  public Map<String, StringBuffer> peek(Collection<String> processIDs) {
    // A null or empty collection means every registered id. Unknown ids get the "not running" XML,
    // and peek mode never drains messages.
    Map<String, StringBuffer> msgs = new HashMap<String, StringBuffer>();
    // get all ids, if no ids are specified
    Collection<String> idsToCheck = ((processIDs == null) || processIDs.isEmpty())? PublishManager.threadsList.getIDs() : processIDs;
    // look at all values
    for (String id : idsToCheck) {
      // get the publishing messages
      PublishThread thread = PublishManager.threadsList.getWithID(id);
      // get the status as XML
      StringBuffer sb = (thread == null)? notRunning(id) : new StringBuffer(thread.getMessages(true));
      // return the status as xml - this is done as a hashmap
      // so that the StringBuffer is not converted to string in the service before writing
      msgs.put(id, sb);
    }
    return msgs;
  }

    /**
   * Returns an XML Object containing the progress messages in XML
   * for the specified process Id.
   *
   * <p>Messages already returned are removed, except the last one.
   *
   * @param processID         The ID of the publishing process.
   * @param removeIfCompleted Whether to remove the thread from the list once it has finished.
   * @return an XML Object containing the progress for the specified process Id.
   */
  public synchronized StringBuffer getProgressMessage(String processID, boolean removeIfCompleted) {
    // get the publishing messages
    PublishThread thread = PublishManager.threadsList.getWithID(processID);
    if (thread == null) return notRunning(processID);
    // get the messages as xml
    String msg = thread.getMessages(false);
    // remove thread if completed
    if (removeIfCompleted && thread.isFinished()) {
      // The messages are read before the removal, so the final messages still reach the caller on
      // the call that removes the thread.
      PublishManager.threadsList.removeWithID(processID);
    }
    return new StringBuffer(msg);
  }

  /**
   * Looks the job up by its publish key; with no id to report, the "not running" reply carries an
   * empty id.
   */
  public synchronized StringBuffer getProgressMessage(Map<String,String> props, boolean removeIfCompleted) {
    // get the publishing messages
    String key = buildPublishKey(props);
    PublishThread thread = PublishManager.threadsList.getWithKey(key);
    //There is no thread, return a notRunning message.
    if (thread == null) return notRunning("");

    // remove thread from the list if the thread is complete and removeIfCompleted is set to true
    if (removeIfCompleted && thread.isFinished()) PublishManager.threadsList.removeWithKey(key);

    // get the messages as xml
    return new StringBuffer(thread.getMessages(false));
  }

  /**
   * Produces the same publish/status/message structure that MessagesParser reads, with status
   * "error". A null id becomes an empty attribute.
   */
  private static StringBuffer notRunning(String processID) {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("publish", true);
    xml.attribute("id", (processID == null)? "" : processID);
    xml.element("title", "Publishing Action Not Running");
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("This publishing action is not currently running, this may be because the same object has been published again.");
    xml.closeElement();
    xml.closeElement();
    return new StringBuffer(xml.toString());
  }

  // static helpers
  // -------------------------------------------------------------------------

  /**
   * Returns the publishing key.
   *
   * @param properties    The service properties containing the parameters for the ant script.
   *
   * @return the publishing key
   */
  private static String buildPublishKey(Map<String,String> properties){
    //remote publishing
    String uriPath = properties.get("ps-uriPath");
    if (uriPath != null){
      return properties.get("ps-uriScheme")+"://"+properties.get("ps-uriHost")+":"+properties.get("ps-uriPort")+uriPath;
    }
    //local publishing
    uriPath = properties.get("ps-uploadPath");
    if (uriPath != null){
      // For example host "h", port "8080", group "g", user "u" and path "/f.xml" give
      // "h:8080/g/.upload/u/f.xml".
      return properties.get("ps-host")+":"+properties.get("ps-port")+"/"+properties.get("ps-groupName")+"/.upload/"+properties.get("ps-username")+uriPath;
    }
    //The default key is the "target-publish-location"
    return "http://"+properties.get("ps-host")+":"+properties.get("ps-port")+properties.get("ps-groupFolder");
  }

  /**
   * The same session id always yields the same folder name, and a null id yields null. SHA-256
   * gives 32 bytes, which is 44 Base64 characters, and fewer remain after filtering.
   */
  public static String createSessionFolder(String jsessionid) {
    if (jsessionid == null) return null;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(jsessionid.getBytes("UTF-8"));
      String hash = new String(Base64Coder.encode(sha.digest()));
      StringBuilder toreturn = new StringBuilder();
      String notAllowedInFolder = "/\\?%*:|<>$+=";
      final int space = 0x20;
      final int del = 0x7F;
      for (int i = 0; i < hash.length(); i++) {
        char c = hash.charAt(i);
        // Only printable ASCII that is not in the list is kept, so '+', '/' and '=' from the
        // Base64 text are dropped and the name is a single path segment.
        if (notAllowedInFolder.indexOf(c) == -1 && c > space && c < del) toreturn.append(c);
      }
      return toreturn.toString();
    } catch (NoSuchAlgorithmException ex) {
      // The Java platform always provides SHA-256 and UTF-8, so neither failure is expected.
      throw new IllegalStateException("Failed to create session folder", ex);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("Failed to create session folder", ex);
    }
  }

  // private class
  // -------------------------------------------------------------------------

  /**
   * SAX handler used to extract the status and the message from a temporary
   * XML representation of the messages.
   */
  private static final class MessagesParser extends DefaultHandler {

    private String jobid = null;

    /**
     * The status.
     */
    private String status = null;

    /**
     * The last message
     */
    private String lastMessage = null;

    /**
     * Characters from the current element.
     */
    private StringBuilder text = null;

    /**
     * Text is collected only inside status and message elements. The id is taken from the publish
     * element's attribute.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if ("status".equals(localName) || "message".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("publish".equals(localName)) {
        this.jobid = attributes.getValue("id");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("status".equals(localName) && this.text != null) {
        // Each message overwrites the last one, so the last message in document order wins.
        this.status = this.text.toString();
      } else if ("message".equals(localName) && this.text != null) {
        this.lastMessage = this.text.toString();
      }
      // Resetting after every end tag stops text from other elements being collected.
      this.text = null;
    }
  }

}
