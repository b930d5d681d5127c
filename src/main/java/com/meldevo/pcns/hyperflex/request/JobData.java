package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.JobState;
import com.meldevo.pcns.restservice.RestResponse;

import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link JobData} class is an implementation of the {@link RestResponse} interface and is
 * returned as body data of a {@link com.meldevo.pcns.restservice.RestService#executeRequest(
 * com.meldevo.pcns.restservice.RequestModel)} call made by a {@link
 * com.meldevo.pcns.restservice.RequestModel} implementation.
 */
public class JobData implements RestResponse {

  /** The jobId within the response. */
  @Getter private final String jobId;

  /** The state within the response. */
  @Getter private final JobState state;

  /**
   * Constructor for {@link JobData} that accepts the {@link JobData#jobId} and the {@link
   * JobData#state} as type String.
   *
   * @param jobId the job id of the job that posted or is the job status.
   * @param stateString the state of the job expressed as a string that is captured in the {@link
   *     JobState} enumeration.
   * @throws IllegalArgumentException for null values and blank values
   */
  public JobData(@NonNull String jobId, @NonNull String stateString)
      throws IllegalArgumentException {
    // Both values are checked for blank before parsing, so "  " is rejected with
    // IllegalArgumentException rather than failing in valueOf.
    if (Stream.of(jobId, stateString).anyMatch(StringUtils::isBlank)) {
      throw new IllegalArgumentException("Invalid blank values");
    }
    // Sanitize the state string and set for the constructor.
    JobState state = JobState.valueOf(stateString.trim().toUpperCase());
    this.jobId = jobId;
    this.state = state;
  }

  /**
   * Constructor for {@link JobData} that accepts the {@link JobData#jobId} and the {@link
   * JobData#state} as separate parameters.
   *
   * @param jobId the job id of the job that posted or is the job status.
   * @param state the state of the job as a {@link JobState} value.
   * @throws IllegalArgumentException for null values and blank values of the job id
   */
  public JobData(String jobId, JobState state) {
    if (StringUtils.isBlank(jobId)) {
      throw new IllegalArgumentException("Invalid blank values");
    }
    this.jobId = jobId;
    this.state = state;
  }
}
