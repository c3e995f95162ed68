package milero.share.snsmanager;

/**
 * Task states shared by the task queues.
 */
public interface SnsSegment {
	int TASK_STATE_FAILED = -1;
	int TASK_STATE_RUNNING = 0;
	int TASK_STATE_SUCCESS = 1;
	int TASK_STATE_PENDING = 2;
}
