/*
 * Records one pending action on a file path, with its creation time fixed at construction. One of
 * the setDone variants or setTimedOut later marks it done, stamps the finish time and stores
 * success and a failure reason. Until then it reads as successful and unfinished.
 */
package com.zenrelix.ascema.managerdomain.actions;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.time.Instant;
import java.util.Optional;

public class InFlight {
	private final Instant added;
	private Instant finished = null;
	private final String path;
	private boolean success;
	private boolean done;
	private String failureReason;

	public InFlight(String path) {
		this.added = Instant.now();
		this.done = false;
		this.path = path;
		this.success = true;
		this.failureReason = "";
	}

	public Instant getAdded() {
		return added;
	}

	public String getPath() {
		return path;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(ActionResult result) {
		this.done = true;
		this.finished = Instant.now();
		// Any status other than FAILED counts as success, and the status reason is copied even for
		// successful results.
		this.success = !result.getStatus().equals(ActionResult.ActionResultType.FAILED);
		this.failureReason = result.getStatusReason();
	}

	public void setDone(QuarantineResult result) {
		this.done = true;
		this.finished = Instant.now();
		this.success = result.isSuccess();
		this.failureReason = result.getFailureReason();
	}

	/**
	 * Used when an entry stays pending too long, after which it reads as a failed action.
	 */
	public void setTimedOut() {
		this.done = true;
		this.finished = Instant.now();
		this.success = false;
		this.failureReason = "Timed out";
	}

	/**
	 * Stays empty until one of the done or timed-out setters has run.
	 */
	public Optional<Instant> getFinished() {
		if (null != finished) {
			return Optional.of(finished);
		}
		return Optional.empty();
	}

	public String getFailureReason() {
		return failureReason;
	}

}
