package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.IJobDeviceStateRepository;
import com.zenrelix.ascema.managerpersistence.TaskStore;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobStateManager {

	private static final Logger LOG = Logger.getLogger(JobStateManager.class.getName());

	@Autowired
	IJobDeviceStateRepository jobDeviceStateRepo;

	/**
	 * Remove any state objects for this job
	 *
	 * @param inst
	 */
	public void removeAllJobStateForInstance(TaskInstance inst) {
		// Deletes every device's state for the instance, whatever its state.
		List<JobDeviceState> all = jobDeviceStateRepo.findAllByTaskInstanceId(inst.getUid());
		for (JobDeviceState deviceState : all) {
			jobDeviceStateRepo.delete(deviceState);
		}
	}

	/**
	 * Updates the progress of a job job state
	 *
	 * @param deviceId
	 * @param progress
	 */
	public void updateJobProgress(TaskInstance inst, String deviceId, Progress progress) {
		// A missing state is only logged; the progress is dropped. Only the progress columns are
		// written: progress events run beside state changes and must not write back an old state.
		if (jobDeviceStateRepo.updateProgress(inst.getUid(), deviceId, progress.getTotalFiles(), progress.getTotalSize()) == 0) {
			LOG.log(Level.WARNING, "No state? {0}{1}", new Object[] { inst.getDisplayName(), deviceId });
			return;
		}
		// The instance copy gets the same progress so both agree.
		inst.getStateForDevice(deviceId).ifPresent(state -> {
			state.setFilesSearched(progress.getTotalFiles());
			state.setBytesSearched(progress.getTotalSize());
		});
	}

	/**
	 * Set the state to cancelled for a job that is not yet done
	 *
	 * @param inst
	 * @param deviceId
	 */
	public Optional<JobDeviceState> markUnfinishedTaskAsCancelled(TaskInstance inst, String deviceId) {
		Optional<JobDeviceState> opt = jobDeviceStateRepo.findByTaskInstanceIdAndDeviceId(inst.getUid(), deviceId);
		// Finished jobs keep their state; empty is returned both when no state exists and when the
		// job already completed.
		if (opt.isPresent() && !opt.get().getState().ranToCompletion()) {
			JobDeviceState state = opt.get();
			state.setState(JobState.CANCELLED);
			jobDeviceStateRepo.save(state);
			return Optional.of(state);
		}
		return Optional.empty();
	}

	/**
	 * Remove the state for an unfinished job
	 *
	 * @param inst
	 * @param deviceId
	 */
	public boolean removeUnfinishedStateForDevice(TaskInstance inst, String deviceId) {
		Optional<JobDeviceState> opt = jobDeviceStateRepo.findByTaskInstanceIdAndDeviceId(inst.getUid(), deviceId);
		// Returns true whenever a state exists, even if it was kept because the job had completed.
		if (opt.isPresent()) {
			if (!opt.get().getState().ranToCompletion()) {
				jobDeviceStateRepo.delete(opt.get());
			}
			return true;
		}
		return false;

	}

	// Updates the state of a job on a device and the search duration of the instance
	public void updateJobState(TaskStore taskStore, TaskInstance inst, String deviceId, JobState oldState,
			JobState newState, Optional<Progress> progress) {

		// once finished, only a protect job may still change state
		if (oldState.isFinished() && !inst.getCommandType().equals(BaseCommand.CommandType.PROTECT)) {
			// Updates for a finished job are ignored, so a late report cannot reopen it.
			return;
		}
		Optional<JobDeviceState> opt = jobDeviceStateRepo.findByTaskInstanceIdAndDeviceId(inst.getUid(), deviceId);
		if (!opt.isPresent()) {
			LOG.log(Level.WARNING, "No state? {0}{1}", new Object[] { inst.getDisplayName(), deviceId });
			return;
		}
		JobDeviceState state = opt.get();
		state.setState(newState);
		if (progress.isPresent()) {
			state.setFilesSearched(progress.get().getTotalFiles());
			state.setBytesSearched(progress.get().getTotalSize());
		}
		Instant now = Instant.now();
		if (newState.isRunning()) {
			state.setStartedRunningDate(now);
		} else if (newState.isFinished()) {
			state.setDoneDate(now);
		}

		// calculate the duration of the instance
		if (newState.isFinished() || newState.isCloudConnectionLost() || newState.isPaused()) {
			if (state.getStartedRunningDate() != null && !oldState.isPaused() && !oldState.isCloudConnectionLost()) {
				long diffInMillies = Math.abs(now.toEpochMilli() - state.getStartedRunningDate().toEpochMilli());
				if (diffInMillies < 1000) {
					diffInMillies = 1000;
				}
				// Throws if a single run exceeds the int range of seconds.
				int inSeconds = Math.toIntExact(diffInMillies / 1000);
				state.setSearchDurationSeconds(state.getSearchDurationSeconds() + inSeconds);
				LOG.log(Level.INFO, "search duration for {0} on {1} {2}s",
						new Object[] { inst.getDisplayName(), deviceId, state.getSearchDurationSeconds() });
			}
		}

		jobDeviceStateRepo.save(state);
		inst.updateState(state);

		// Template durations only change once every device on the instance is done.
		if (inst.allDone()) {
			TaskTemplate template = taskStore.getTemplateFromId(inst.getParentTemplateId());
			if (template != null) {
				// The last duration is this instance's longest device time, while the max is taken
				// over all instances of the template.
				template.setLastDurationSeconds(inst.maxDurationSeconds());
				// keep the longest duration of all instances of this template as the max
				for (TaskInstance instanceOfTemplate : taskStore
						.getAllInstancesForTemplate(inst.getParentTemplateId())) {
					if (instanceOfTemplate.maxDurationSeconds() > template.getMaxDurationSeconds()) {
						template.setMaxDurationSeconds(instanceOfTemplate.maxDurationSeconds());
					}
				}
				taskStore.update(template);
			} else {
				LOG.log(Level.WARNING, "null template for instance?? {0}", inst);
			}
		}
	}

	public void createJobState(TaskInstance inst, DeviceRegistration reg) {
		String deviceId = reg.getDeviceId();
		Optional<JobDeviceState> opt = jobDeviceStateRepo.findByTaskInstanceIdAndDeviceId(inst.getUid(), deviceId);
		JobDeviceState state;
		if (!opt.isPresent()) {
			state = new JobDeviceState(deviceId, JobState.NOT_STARTED, inst.getUid());
			// New states start paused when the device is in quiet time and the instance does not
			// override it.
			if (reg.getExpandedQuietTime().isInQuietTimeNow() && !inst.isOverrideQuietTime()) {
				state.setState(JobState.PAUSED_QUIET_TIME);
			}
		} else {
			state = opt.get();
			JobState existingJobState = state.getState();

			// if the state is PAUSED or PAUSED_QUIET_TIME then set it to RESUMING
			// otherwise it is reset to NOT_STARTED

			switch (existingJobState) {
			case DONE:
			case FAILED:
			case CANCELLED: // a finished job is not expected to be run again, reset state to NOT_STARTED
				LOG.log(Level.WARNING,
						"State of existing job is {0} this should not have been restarted, however... we somehow got here so start again",
						existingJobState);
				// Restarting a finished job keeps its earlier duration and dates; only the state
				// is reset.
				state.setState(JobState.NOT_STARTED);
				break;
			case PAUSED:
			case PAUSED_QUIET_TIME:
				// Paused jobs resume rather than restart, so their accumulated duration carries
				// on.
				state.setState(JobState.RESUMING);
				break;
			default:
				state.setState(JobState.NOT_STARTED);
				break;
			}

		}
		inst.updateState(state);
		jobDeviceStateRepo.save(state);
	}

}
