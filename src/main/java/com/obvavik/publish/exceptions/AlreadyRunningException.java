package com.obvavik.publish.exceptions;

/**
 * Thrown when an object is published while a job publishing it is still running.
 */
public final class AlreadyRunningException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The ID of the running job.
   */
  private final String jobId;

  /**
   * The status of the running job.
   */
  private final String status;

  /**
   * @param theJobId   the ID of the running job
   * @param theStatus  its status
   * @param theMessage its last message
   */
  public AlreadyRunningException(String theJobId, String theStatus, String theMessage) {
    super(theMessage);
    this.jobId = theJobId;
    this.status = theStatus;
  }

  public String getJobID() {
    return this.jobId;
  }

  public String getStatus() {
    return this.status;
  }

}
